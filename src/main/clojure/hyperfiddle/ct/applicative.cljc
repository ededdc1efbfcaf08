;; Defines the Applicative abstraction and its helpers: `fapply`/`<*>` dispatch through a protocol
;; on the value holding the functions. `liftA2`, `*>` and `<*` use an optional override protocol
;; when the first argument satisfies it, and otherwise derive their result from fmap plus fapply.
;; `pure` has no value to dispatch on, so it is a multimethod keyed on the dynamic `*context*` var,
;; which `with-context` or the 2-arity `pure` must bind first; the law checks depend on that
;; binding too. The `alet` macro splits bindings into independent roots and dependent lets and
;; expands to fmap, liftA2, liftA3 or a fapply chain. Instances at the end give vectors, seqs and
;; sets cartesian-product semantics, and give Delay, Fn and map entries their own structural
;; behaviour.
(ns hyperfiddle.ct.applicative
  "Applicative — sequencing independent effectful computations.
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html

   In Haskell: class Functor f => Applicative f where
     pure  :: a -> f a
     (<*>) :: f (a -> b) -> f a -> f b

   An Applicative functor extends Functor with two abilities:
   1. Lifting a pure value into the functor (pure)
   2. Applying a wrapped function to a wrapped value (<*>)
   This lets you combine multiple independent effectful computations \u2014
   unlike Functor which can only transform a single one.

   Laws (in Clojure syntax):
     Identity:     (<*> (pure identity) v) = v
     Composition:  (-> (pure dot) (<*> u) (<*> v) (<*> w)) = (<*> u (<*> v w))
                   where dot is curried comp: (fn [f] (fn [g] (comp f g)))
     Homomorphism: (<*> (pure f) (pure x)) = (pure (f x))
     Interchange:  (<*> u (pure y)) = (<*> (pure ($ y)) u)

   Functor-Applicative consistency (why Functor is a superclass):
     (fmap f x) = (<*> (pure f) x)

   Relationship to the hierarchy:
     Functor \u2192 Applicative \u2192 Monad
   Every Monad is an Applicative. The key distinction: Applicative computations
   are independent (the second doesn't depend on the first's result), while
   Monad allows dependent sequencing via bind/flatMap.

   Collection instances (cartesian product):
   Lists, vectors, and sets have Applicative instances with cartesian-product
   semantics: (<*> [f g] [x y]) = [fx fy gx gy]. This matches Haskell's []
   instance (nondeterminism). pure wraps a single value: (pure []) = [x].
   Maps do NOT have an Applicative \u2014 pure would require an infinite map.
   See the 'Collection instances' section below for design rationale.

   Context machinery \u2014 why pure needs *context*:
   pure creates a value of type `f a` without having an existing `f` to dispatch
   on. In Haskell, the compiler infers `f` from the call site's type context.
   Clojure has no type inference, so pure dispatches on a dynamic *context* var
   bound to a type-level token \u2014 the protocol object (Either), deftype class,
   or concrete type (clojure.lang.Delay). Same pattern as mempty in monoid.cljc.
   The 2-arity (pure ctx a) is for top-level entry points. Inside monadic or
   applicative pipelines, prefer the 1-arity \u2014 the context is already bound."
  (:require [hyperfiddle.ct.function :refer [id const $ flip dot]]
            [hyperfiddle.ct.functor :refer [Functor fmap <$]]
            [hyperfiddle.ct.semigroup :refer [<>]]
            [hyperfiddle.ct.monoid :as monoid :refer [mempty]]
            [hyperfiddle.ct.clojure-helpers :refer [ensure-superclass! curry]]
            [hyperfiddle.rcf :refer [tests]]))

; Applicative extends Functor (https://hackage.haskell.org/package/base/docs/Control-Applicative.html#t:Applicative)
(defprotocol Applicative
  "https://hackage.haskell.org/package/base/docs/Control-Applicative.html#t:Applicative
   Apply a function inside a functor to a value inside a functor.

   Laws: see ns docstring (identity, composition, homomorphism, interchange).

   Note: pure is a separate multimethod (not on this protocol) because it is a
   TYPE-level operation — it dispatches on the applicative type token via *context*,
   not on an instance value. You don't have an `f` yet — pure CREATES one.

   Minimal complete definition: -fapply.
   Optionally override liftA2 via ApplicativeLiftA2 for efficiency."
  ;; Dispatch is on the first argument, the container of functions, so its type chooses the
  ;; instance even when the second argument is a different collection type.
  (-fapply [fa->b fa] "fapply aka <*> :: f (a -> b) -> f a -> f b
     Apply a wrapped function to a wrapped value."))
(ensure-superclass! Applicative Functor)

;; Only consulted by `liftA2`, which checks `satisfies?` on its first applicative argument; a type
;; that does not extend this still works through the fmap+fapply fallback.
(defprotocol ApplicativeLiftA2
  "https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:liftA2
   Optional performance override for liftA2.
   Default: (fapply (fmap (partial f) fa) fb) — fmap + fapply in two passes.
   Override when you can fuse the two passes or avoid intermediate structures."
  (-liftA2 [fa a->b->c fb] "liftA2 :: (a -> b -> c) -> f a -> f b -> f c
     Lift a binary function over two applicative values."))

;; Only `*>` checks for this protocol, and it checks on its first argument; types without it get
;; the `<$ id` plus `<*>` fallback.
(defprotocol ApplicativeThen
  "https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:-42--62-
   Optional performance override for *>.
   Default: (<*> (<$ id fa) fb) — wraps every element of fa with id, then applies.
   Override when you can discard the first value's content cheaply while
   preserving its effects (e.g., Const just uses <> without the id wrapping)."
  (-then [fa fb] "Sequence two actions, discarding the first value. Both effects run."))

;; Only `<*` checks for this protocol, on its first argument; the fallback is `liftA2` with
;; `const`, which may in turn use an ApplicativeLiftA2 override.
(defprotocol ApplicativeBefore
  "https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:-60--42-
   Optional performance override for <*.
   Default: (liftA2 const fa fb).
   Override when you can discard the second value's content more cheaply."
  (-before [fa fb] "Sequence two actions, discarding the second value. Both effects run."))

;; A thin wrapper, so callers pass a plain function value rather than a protocol method.
(defn fapply
  "<*> :: f (a -> b) -> f a -> f b
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:-60--42--62-
   Apply a function inside a functor to a value inside a functor."
  [fa->b fa] (-fapply fa->b fa))
;; Bound to the value of `fapply` when this namespace loads, so it is the same function object
;; under an operator name.
(def ^{:doc "<*> aka fapply :: f (a -> b) -> f a -> f b
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:-60--42--62-"}
  <*> fapply)

(defn liftA2
  "liftA2 :: (a -> b -> c) -> f a -> f b -> f c
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:liftA2
   Lift a binary function over two applicative values.
   Uses ApplicativeLiftA2 override when available, otherwise derives from
   fmap + fapply: (fapply (fmap (partial f) fa) fb).

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried  true
   :arglists '(^{:curried true} [a->b->c...] ^{:curried true} [a->b->c fa...] [a->b->c fa fb])}
  ;; With only the function supplied, the returned fn accepts both remaining applicatives or just
  ;; one; the one-argument case returns another partial via the 2-arity.
  ([f]    (fn ([fa fb] (liftA2 f fa fb))
            ([fa]      (liftA2 f fa))))
  ([f fa] (fn [fb] (liftA2 f fa fb)))
  ;; The override is looked up on `fa` alone. Fallback trace for vectors: `(liftA2 + [1 2] [10
  ;; 20])` fmaps to `[(partial + 1) (partial + 2)]`, and fapply then yields `[11 21 12 22]`, with
  ;; `fa` as the outer loop.
  ([f fa fb] (if (satisfies? ApplicativeLiftA2 fa)
               (-liftA2 fa f fb)
               ;; Wrapping in `#(partial f %)` makes each element of `fa` a one-argument function
               ;; waiting for the value from `fb`, which is the shape `-fapply` expects.
               (fapply (fmap #(partial f %) fa) fb))))

;; This is the 1-arity of `liftA2`, so `<**>` is a two-argument function that re-checks the
;; ApplicativeLiftA2 override on its value argument each call; effects of the value run before
;; those of the function.
(def ^{:doc "<**> :: f a -> f (a -> b) -> f b
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:-60--42--42--62-
   Like <*> but with the arguments reversed: value first, then function.
   NOT (flip <*>) — that would reverse the effect ordering, breaking
   non-commutative applicatives (Either, Maybe, etc.). <**> preserves
   left-to-right effect evaluation while flipping the value-level operation.
   Haskell: (<**>) = liftA2 (flip ($))"}
  <**> (liftA2 (flip $)))

;; Every partial arity returns a closure that calls back into `liftA3` once all four arguments are
;; present.
(defn liftA3
  "liftA3 :: (a -> b -> c -> d) -> f a -> f b -> f c -> f d
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:liftA3
   Lift a ternary function over three applicative values.
   Derived from liftA2 + fapply: (fapply (liftA2 f fa fb) fc).

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried  true
   :arglists '(^{:curried true} [f...] ^{:curried true} [f fa...] ^{:curried true} [f fa fb...] [f fa fb fc])}
  ([f]       (fn ([fa fb fc] (liftA3 f fa fb fc))
                ([fa fb]    (liftA3 f fa fb))
                ([fa]       (liftA3 f fa))))
  ([f fa]    (fn ([fb fc] (liftA3 f fa fb fc))
                ([fb]    (liftA3 f fa fb))))
  ([f fa fb] (fn [fc] (liftA3 f fa fb fc)))
  ;; The 2-arity path of the local curried fn is what `liftA2` exercises: it receives `a` and `b`
  ;; and returns a function of `c`, so `liftA2` produces an applicative of functions that `fapply`
  ;; then feeds `fc`.
  ([f fa fb fc]
   ;; f curried so that liftA2 can apply it to two args and fapply supplies the third
   (fapply (liftA2 (fn curried
                     ([a b c] (f a b c))
                     ([a b]   (fn [c] (curried a b c)))
                     ;; The 1-arity branch supports the fmap-then-fapply fallback inside `liftA2`,
                     ;; which calls the function with one argument at a time via `partial`.
                     ([a]     (fn ([b c] (curried a b c))
                                  ([b]   (curried a b)))))
                   fa fb)
           fc)))

;; The `::unbound` sentinel is what lets the default `-pure` method and the 2-arity `pure` tell "no
;; context yet" apart from a context that is bound but has no `-pure` method.
(def ^{:dynamic true
       :doc "Type-level applicative token for `pure` dispatch.
   Bind to a protocol object (Either), class, or concrete type ((type [])).
   Every monad is an applicative — monad code uses this same var (no monad/*context*).
   Default is ::unbound — produces a helpful error if pure is called without context."}
  *context* ::unbound)

;; Stays nil unless `with-context` or the 2-arity `pure` binds it; readers therefore have to handle
;; nil when only `*context*` was bound directly.
(def ^{:dynamic true
       :doc "Original value passed to with-context / 2-arity pure, before
   infer-applicative-context normalizes it to a type token. Parameterized
   applicatives (Compose) read this to recover type parameters that are
   lost when infer normalizes an instance to its class.
   Mirrors monoid/*context-value* (monoid.cljc)."}
  *context-value* nil)

(defmulti -pure
  "pure :: Applicative f => a -> f a.
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:pure
   Dispatches on *context*. Each applicative family registers one method
   on its type-level token (e.g., Either, (type []))."
  ;; The argument is ignored, so the result type depends only on the dynamic binding. Clojure
  ;; multimethods match class tokens with `isa?`, so a concrete class bound here reaches a method
  ;; registered on an interface it implements.
  (fn [_a] *context*))

;; Reached for two different reasons, and the sentinel check comes first so the error can say which
;; one applies: nothing bound at all, or a bound token with no registered method.
(defmethod -pure :default [_a]
  (when (= *context* ::unbound)
    (throw (ex-info (str "pure: no applicative context bound."
                         " Bind via (with-context <type> ...) or use the 2-arity (pure <type> value).")
                    {})))
  (throw (ex-info (str "pure: no -pure method registered for context " (pr-str *context*)
                       ". Did you forget to (defmethod -pure " (pr-str *context*) " [a] ...) ?")
                  {:context *context*})))

;; Example: `[]` is not a dispatch key, so it becomes its class; `IPersistentVector` is a key and
;; passes through unchanged, and so does a class such as `PersistentVector` on the JVM, which
;; dispatch then matches to the key it implements.
(defn infer-applicative-context
  "Infer the applicative type token from a value or type token.
   If ctx is already a registered -pure dispatch key (e.g., Either,
   PersistentVector), use it directly. Otherwise, infer via (type ctx) —
   e.g., [] → PersistentVector, #{} → PersistentHashSet, '() → EmptyList.
   This allows both (pure [] 42) and (pure PersistentVector 42) to work.

   (methods -pure) returns the multimethod's dispatch map — a persistent map
   stored as a field, so this is a field access + hash lookup, not allocation."
  [ctx] (if (or (contains? (methods -pure) ctx) #?(:clj (class? ctx))) ctx (type ctx)))

;; The context expression is evaluated once into a gensym, so side effects in it run only once and
;; both vars see the same value.
(defmacro with-context
  "Bind *context* and *context-value* for the duration of body. Use this to
   establish which Applicative type pure should produce. Accepts both type
   tokens and values:
     (with-context []       (pure 42)) => [42]"
  [context & body]
  `(let [v# ~context]
     ;; `*context*` gets the normalised token used for dispatch, while `*context-value*` keeps the
     ;; raw argument. Both bindings end when the body returns, so lazy results realised later no
     ;; longer see them.
     (binding [*context* (infer-applicative-context v#)
               *context-value* v#]
       ~@body)))

(defn pure
  "pure :: Applicative f => a -> f a.
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:pure

   In Haskell, pure's target type is inferred by the compiler from the calling
   context (typeclass resolution). Clojure has no type inference, so we dispatch
   on a dynamic *context* var that the caller binds to a type-level token — the
   protocol object (Either), class, or concrete type ((type [])).

   1-arity: dispatches on *context* (must be bound via with-context).
   2-arity: (pure ctx a) — binds *context* inline. Accepts both type tokens
            and values: (pure [] 42) works.
            If *context* is already bound to a different type, throws — use
            with-context explicitly to change the applicative context mid-pipeline."
  ;; Needs an enclosing binding of `*context*`; otherwise the default method throws.
  ([a] (-pure a))
  ;; Binds the context only around this single `-pure` call, so nested code outside this call does
  ;; not see it.
  ([ctx a]
   (let [original ctx
         ctx (infer-applicative-context ctx)]
     ;; Re-stating the current context is allowed: comparison uses the normalised token, so `(pure
     ;; [] 1)` inside `(with-context [] ...)` succeeds because both are the vector class. The test
     ;; is plain equality, not `isa?`.
     (when (and (not= *context* ::unbound)
                (not= *context* ctx))
       (throw (ex-info (str "Mismatching applicative context: the current context is " (pr-str *context*)
                            " but `pure` was explicitly called with a different context " (pr-str ctx)
                            ". This is usually a mistake — use (pure a) to respect the ambient context,"
                            " or (with-context " (pr-str ctx) " ...) if you genuinely need a different one.")
                       {:current-context *context*
                        :requested-context ctx})))
     ;; `*context-value*` receives the caller's original argument, for example the `[]` literal,
     ;; rather than the normalised class.
     (binding [*context* ctx
               *context-value* original]
       (-pure a)))))

(defn *>
  "*> :: f a -> f b -> f b
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:-42--62-
   Sequence two actions, discarding the first value. Both effects run.
   Uses ApplicativeThen override when available, otherwise derives from
   (<*> (<$ id fa) fb) — replaces every element of fa with id, then applies."
  [fa fb]
  ;; Example of the fallback for vectors, taking `id` as the identity function: `(*> [1 2] [:a
  ;; :b])` turns `[1 2]` into `[id id]` and applies it, giving `[:a :b :a :b]`; the first vector's
  ;; length still multiplies the result.
  (if (satisfies? ApplicativeThen fa)
    (-then fa fb)
    (<*> (<$ id fa) fb)))

(defn <*
  "<* :: f a -> f b -> f a
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:-60--42-
   Sequence two actions, discarding the second value. Both effects run.
   Uses ApplicativeBefore override when available, otherwise derives from
   (liftA2 const fa fb)."
  [fa fb]
  ;; Example of the fallback, with `const` keeping its first argument: `(<* [1 2] [:a :b])` yields
  ;; `[1 1 2 2]`, so each element of `fa` repeats once per element of `fb`.
  (if (satisfies? ApplicativeBefore fa)
    (-before fa fb)
    (liftA2 const fa fb)))

(defn liftA
  "liftA :: (a -> b) -> f a -> f b
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:liftA
   Lift a unary function over one applicative value.
   Equivalent to fmap by the Functor-Applicative consistency law:
     fmap f x = pure f <*> x
   Provided for completeness; prefer fmap in practice.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried  true
   :arglists '(^{:curried true} [f...] [f a])}
  ;; Curried form waits for the applicative; the full form delegates straight to `fmap`, so no
  ;; Applicative instance is needed at all.
  ([f]    (fn [a] (liftA f a)))
  ([f a]  (fmap f a)))

;; Laws

(defn identity-law
  "Identity: (<*> (pure identity) v) = v.
   Mapping the identity function through the applicative does nothing."
  [v]
  ;; Uses 1-arity `pure`, so this and every law check below must run inside `with-context` for the
  ;; instance under test. Equality is Clojure `=`, so instances like Fn or Delay compare by
  ;; identity and do not satisfy these checks even when lawful.
  (= (<*> (pure identity) v) v))

(defn composition-law
  "Composition: (-> (pure dot) (<*> u) (<*> v) (<*> w)) = (<*> u (<*> v w)).
   Applicative composition is associative (via curried function composition).
   Uses `dot` from function.cljc — the curried (.) operator."
  [u v w]
  ;; The left side applies the curried composition to `u`, `v` and `w` one fapply at a time; for
  ;; vectors both sides are compared as whole vectors, so element order matters as well as content.
  (= (<*> (<*> (<*> (pure dot) u) v) w)
     (<*> u (<*> v w))))

(defn homomorphism-law
  "Homomorphism: (<*> (pure f) (pure x)) = (pure (f x)).
   pure is a functor morphism from Clojure values to the applicative."
  [f x]
  ;; Both sides call `pure`, so both depend on the same bound context.
  (= (<*> (pure f) (pure x))
     (pure (f x))))

(defn interchange-law
  "Interchange: (<*> u (pure y)) = (<*> (pure ($ y)) u).
   The order of pure values in <*> doesn't matter."
  [u y]
  ;; `u` must hold functions, and `($ y)` builds a function that applies its argument to `y`; for
  ;; vectors, both sides list results in the order of `u`'s functions.
  (= (<*> u (pure y))
     (<*> (pure ($ y)) u)))

(defn functor-consistency-law
  "Functor-Applicative consistency: (fmap f x) = (<*> (pure f) x).
   fmap and <*>-with-pure must agree."
  [f x]
  ;; Only meaningful when `x`'s Functor instance and the bound `pure` describe the same type.
  (= (fmap f x) (<*> (pure f) x)))

#?(:clj
   ;; Example: with binding-syms `#{x y}`, `(+ x (quote y) {:k y})` yields `#{x y}`, since the
   ;; quoted y is skipped but map entries are walked as key/value pairs.
   (defn- alet-binding-deps
     "Collect symbols from `binding-syms` that appear free in `expr`.
   Walks all collection types. Ignores quoted forms.

   Known limitation: does NOT track let/fn/loop shadowing. An alet-bound
   symbol that is shadowed by a local let or fn parameter will still appear
   as a dependency. This produces suboptimal (but semantically correct)
   expansions — the binding is classified as dependent when it could be
   independent. Use a different local name to avoid false dependencies."
     [expr binding-syms]
     ;; The order of tests matters: a quoted list is a collection, so the quote check must run
     ;; before the generic `coll?` walk.
     (cond
       (and (symbol? expr) (contains? binding-syms expr))
       #{expr}

       (and (seq? expr) (= 'quote (first expr)))
       #{}

       (coll? expr)
       ;; Each child's dependency set is merged with `into`, so duplicate references collapse into
       ;; one entry.
       (transduce (map #(alet-binding-deps % binding-syms)) into #{} expr)

       :else #{})))

#?(:clj
   ;; Example: order `[z w v]` with `{z #{w}, w #{}, v #{}}`: the first round is ready `[w v]` and
   ;; leaves `{z #{}}`; the second round adds `z`, giving `[w v z]`.
   (defn- alet-topo-sort
     "Topological sort (Kahn's algorithm) of dependent bindings.
   Input: decl-order — [sym ...] in declaration order, for stable output.
          sym->deps — {sym #{dep-sym ...}} inter-dep dependency map.
   Output: [sym ...] in dependency-respecting order (deps before dependents).
   Preserves declaration order among bindings whose constraints don't force
   reordering. Throws on cycle."
     [decl-order sym->deps]
     ;; Every round moves all bindings that are currently ready, so bindings without mutual
     ;; constraints keep their declaration order within a round.
     (loop [remaining sym->deps
            sorted    []]
       (if (empty? remaining)
         sorted
         ;; Filtering `decl-order` rather than the map keys is what keeps the output order stable,
         ;; since map iteration order is not declaration order.
         (let [ready (into [] (filter #(and (contains? remaining %)
                                            (empty? (get remaining %))))
                           decl-order)]
           ;; If bindings remain but none has an empty dependency set, every remaining one waits on
           ;; another, so there is a cycle.
           (when (empty? ready)
             (throw (ex-info (str "alet: circular dependency among bindings: "
                                  (pr-str (vec (keys remaining))))
                             {:bindings (vec (keys remaining))})))
           (let [ready-set (set ready)
                 remaining' (reduce-kv
                              (fn [m s deps]
                                (if (contains? ready-set s)
                                  m
                                  (assoc m s (reduce disj deps ready-set))))
                              {} remaining)]
             ;; Each round removes at least one binding, so the loop ends within as many rounds as
             ;; there are dependent bindings.
             (recur remaining' (into sorted ready))))))))

#?(:clj
   ;; Runs at macro-expansion time on the JVM only, so all its validation errors are thrown when
   ;; the form is compiled, not when it runs.
   (defmacro alet
     "Applicative let — lifts a function over independent applicative values.
   https://ghc.gitlab.haskell.org/ghc/doc/users_guide/exts/applicative_do.html

   (alet [x [1 2], y [10 20]] (+ x y))
   ;=> [11 21 12 22]
   ;; = (liftA2 (fn [x y] (+ x y)) [1 2] [10 20])

   Independent bindings (referencing no other alet names) are applicative
   inputs — the 'roots'. Dependent bindings (referencing other alet names)
   become let-bindings inside the lifted function — pure computations on
   the UNWRAPPED values, NOT applicative computations:

   (alet [x [inc dec], y [1 2], z (x y)] z) ;=> [2 3 0 1]
   ;; = (liftA2 (fn [x y] (let [z (x y)] z)) [inc dec] [1 2])

   This means a dep that returns a collection is NOT lifted into the
   applicative — it becomes a plain value inside the result:

   (alet [x [1 2], y (range x)] y) ;=> [(0) (0 1)]
   ;;   NOT [0 0 1] — no monadic join. y is a pure fn of unwrapped x.

   If a computation must CHOOSE the next effect based on the previous
   result, use monadic bind — that dependency is fundamentally beyond
   Applicative.

   Root declaration order determines cartesian nesting:

   (alet [x [1 2] y [:a :b]] [x y])
   ;=> [[1 :a] [1 :b] [2 :a] [2 :b]]   x is outer loop
   (alet [y [:a :b] x [1 2]] [x y])
   ;=> [[1 :a] [2 :a] [1 :b] [2 :b]]   y is outer loop

   Purely Applicative — no Monad (join/bind) required. Uses fmap (1 root),
   liftA2 (2), liftA3 (3), or curried fmap+fapply chain (4+):
   f <$> a₁ <*> a₂ <*> ... <*> aₙ

   Multiple body forms are supported (implicit do, last value wins).

   Limitations:
   - Binding names must be simple symbols (no destructuring, no duplicates)
   - Dependency analysis is syntactic — local let/fn shadowing of an alet name
     creates a false dependency (suboptimal expansion, correct semantics)
   - Body must have at least one form"
     [bindings & body]
     ;; Structural checks on the binding vector come first, so the later steps can safely partition
     ;; it into name/expression pairs.
     (cond
       (not (vector? bindings))
       (throw (ex-info "alet: bindings must be a vector" {:got (type bindings)}))

       (empty? bindings)
       (throw (ex-info "alet: at least one binding required" {}))

       (odd? (count bindings))
       (throw (ex-info "alet: bindings must have an even number of forms (pairs of [name expr])"
                       {:count (count bindings)}))

       (empty? body)
       (throw (ex-info "alet: body is required" {}))

       :else
       (let [pairs (partition 2 bindings)
             syms  (mapv first pairs)
             exprs (mapv second pairs)]
         (cond
           ;; Destructuring forms such as vectors or maps fail here, because each binding name has
           ;; to become a function parameter and a dependency key.
           (not (every? symbol? syms))
           (throw (ex-info "alet: binding names must be simple symbols"
                           {:got (filterv (complement symbol?) syms)}))

           :else
           ;; Duplicates are rejected because `zipmap` in the next step would silently keep only
           ;; the last expression for a repeated name.
           (let [freqs (frequencies syms)
                 dups  (vec (keys (filter #(> (val %) 1) freqs)))]
             (cond
               (seq dups)
               (throw (ex-info (str "alet: duplicate binding names: " (pr-str dups))
                               {:duplicates dups}))

               :else
               ;; A binding's own name is removed from its dependency set, so `(alet [x (f x)]
               ;; ...)` treats that `x` as a reference to an outer `x` and keeps the binding as a
               ;; root.
               (let [sym-set   (set syms)
                     sym-deps  (mapv (fn [s e] [s (disj (alet-binding-deps e sym-set) s)]) syms exprs)
                     sym->expr (zipmap syms exprs)
                     roots     (filterv (fn [[_ deps]] (empty? deps)) sym-deps)
                     deps      (filterv (fn [[_ deps]] (seq deps)) sym-deps)
                     root-syms (mapv first roots)
                     root-exprs (mapv sym->expr root-syms)]
                 (cond
                   ;; A root is needed because dependent bindings are evaluated inside the lifted
                   ;; function and require at least one applicative input to lift over.
                   (empty? root-syms)
                   (throw (ex-info (str "alet: no independent bindings — all bindings reference each other."
                                        " At least one binding must be a standalone applicative value."
                                        " For monadic sequencing, use bind.")
                                   {:bindings syms}))

                   :else
                   ;; Dependencies on roots are dropped before sorting, because roots are already
                   ;; parameters of the lifted function; only edges between dependent bindings
                   ;; order the inner `let`.
                   (let [root-sym-set    (set root-syms)
                         ;; Roots are bound as params of the lifted fn, so only the
                         ;; edges between dependent bindings constrain their let order.
                         dep-syms        (mapv first deps)
                         dep-for-sort    (into {} (map (fn [[s ds]] [s (into #{} (remove root-sym-set) ds)])) deps)
                         sorted-dep-syms (if (seq dep-for-sort)
                                           (alet-topo-sort dep-syms dep-for-sort)
                                           [])
                         dep-let         (vec (mapcat (fn [s] [s (sym->expr s)]) sorted-dep-syms))
                         inner           (cond
                                           ;; With dependent bindings the body goes inside a `let`,
                                           ;; which already acts as an implicit `do`; otherwise a
                                           ;; single form is used as is, and several forms are
                                           ;; wrapped in `do`.
                                           (seq dep-let)      `(let ~dep-let ~@body)
                                           (= 1 (count body)) (first body)
                                           :else              `(do ~@body))
                         n               (count root-syms)]
                     ;; The root count picks the expansion, and root order sets parameter order, so
                     ;; the first root becomes the outermost loop of the cartesian product.
                     (case n
                       ;; 1 root: fmap — no monoidal products
                       1 `(hyperfiddle.ct.functor/fmap
                            (fn [~(first root-syms)] ~inner)
                            ~(first root-exprs))

                       ;; 2 roots: liftA2
                       2 `(hyperfiddle.ct.applicative/liftA2
                            (fn [~@root-syms] ~inner)
                            ~@root-exprs)

                       ;; 3 roots: liftA3
                       3 `(hyperfiddle.ct.applicative/liftA3
                            (fn [~@root-syms] ~inner)
                            ~@root-exprs)

                       ;; 4+ roots: curried fmap + fapply chain
                       ;; fmap (fn [a] (fn [b] ... inner)) first-expr
                       (let [curried (reduce
                                       (fn [acc sym] `(fn [~sym] ~acc))
                                       inner
                                       (reverse root-syms))]
                         ;; Continuing that example, the expansion is `(fapply (fapply (fapply
                         ;; (fmap curried ea) eb) ec) ed)`, so each fapply supplies the next root's
                         ;; value.
                         (reduce
                           (fn [acc expr]
                             `(hyperfiddle.ct.applicative/fapply ~acc ~expr))
                           `(hyperfiddle.ct.functor/fmap ~curried ~(first root-exprs))
                           (rest root-exprs))))))))))))))

;;; Collection instances
;;
;; List/vector/set applicative uses cartesian-product semantics, matching
;; Haskell's instances for [] (nondeterminism). pure wraps a single value.
;; Maps are excluded — pure would require an infinite map.
;;
;; All collection instances require homogeneous collections per the Applicative
;; laws. Set <*> may produce fewer elements than |fs| × |xs| when non-injective
;; functions collapse distinct results — this is correct set-level behavior,
;; not a bug. The Applicative laws hold at the set level: (<*> (pure identity) s)
;; = s, and both sides of every law equation produce the same set comprehension.

(defn- fapply-vec
  "Cartesian product into a vector: apply every f in fs to every x in xs."
  [fs xs]
  ;; Eager: the whole product is realised into a vector at once, with `fs` as the outer loop, so
  ;; its length is the product of the two lengths.
  (into [] (for [f fs, x xs] (f x))))

(defn- fapply-seq
  "Cartesian product as a lazy seq: apply every f in fs to every x in xs.
   Fully lazy — safe with infinite collections (infinite second arg means
   each row is infinite; infinite first arg means infinite finite rows)."
  [fs xs]
  ;; Same ordering as the vector version (outer loop over `fs`), but lazy, so an infinite `xs`
  ;; never gets past the first function.
  (mapcat (fn [f] (map f xs)) fs))

(defn- fapply-set
  "Cartesian product into a set: apply every f in fs to every x in xs.
   Non-injective functions may shrink the result — {inc dec} <*> {1 2 3}
   can produce fewer than 6 elements when different (f, x) pairs yield the
   same result. This parallels fmap on Set (see functor.cljc): the Applicative
   laws hold at the set level (both sides of every law equation produce the
   same set comprehension), but the result size is unpredictable.
   Uses (empty fs) to preserve sorted-set type."
  [fs xs]
  ;; `(empty fs)` keeps the set type of the function collection, including a sorted set's
  ;; comparator, which then has to accept the results.
  (into (empty fs) (for [f fs, x xs] (f x))))

#?(:clj  (extend clojure.lang.IPersistentVector
           Applicative
           {:-fapply (fn [fs xs] (fapply-vec fs xs))})
   :cljs (extend-type PersistentVector
           Applicative
           (-fapply [fs xs] (fapply-vec fs xs))))
;; On the JVM pure is registered on the interface; `(with-context [] ...)` normalises to the
;; concrete vector class, which reaches this method through `isa?` dispatch.
(defmethod -pure #?(:clj clojure.lang.IPersistentVector :cljs PersistentVector) [x] [x])

#?(:clj  (extend clojure.lang.ISeq
           Applicative
           {:-fapply (fn [fs xs] (fapply-seq fs xs))})
   :cljs (extend-type List
           Applicative
           (-fapply [fs xs] (fapply-seq fs xs))))
;; On the JVM any ISeq, including lazy results of `fapply-seq`, dispatches here, and `pure` always
;; builds a one-element list.
(defmethod -pure #?(:clj clojure.lang.ISeq :cljs List) [x] (list x))

#?(:clj  (extend clojure.lang.PersistentList$EmptyList
           Applicative
           {:-fapply (fn [_fs _xs] ())})
   :cljs (extend-type EmptyList
           Applicative
           ;; An empty function list gives an empty product whatever `xs` is, so `xs` is not
           ;; inspected or realised.
           (-fapply [_fs _xs] ())))
;; `'()` normalises to this class in `infer-applicative-context`, so `(pure '() 1)` needs this
;; method and returns `(1)`.
(defmethod -pure #?(:clj clojure.lang.PersistentList$EmptyList :cljs EmptyList) [x] (list x))

#?(:clj  (extend clojure.lang.Cons
           Applicative
           {:-fapply (fn [fs xs] (fapply-seq fs xs))})
   :cljs (extend-type Cons
           Applicative
           (-fapply [fs xs] (fapply-seq fs xs))))
;; Cons cells use the same lazy cartesian product as other seqs, and `pure` also returns a
;; one-element list rather than a Cons.
(defmethod -pure #?(:clj clojure.lang.Cons :cljs Cons) [x] (list x))

#?(:clj  (extend clojure.lang.IPersistentSet
           Applicative
           {:-fapply (fn [fs xs] (fapply-set fs xs))})
   :cljs (extend-type PersistentHashSet
           Applicative
           (-fapply [fs xs] (fapply-set fs xs))))
;; On the JVM the method sits on the set interface, so contexts normalised from `#{}` or from a
;; sorted set both reach it; `pure` always yields a hash set.
(defmethod -pure #?(:clj clojure.lang.IPersistentSet :cljs PersistentHashSet) [x] #{x})

#?(:clj (extend clojure.lang.Delay Applicative
          {:-fapply (fn [Df Da]
                      ;; No work happens until the resulting delay is forced; then the function's
                      ;; delay is forced before the value's, and both cache their results.
                      (delay (.invoke (force Df)
                               (force Da))))}))
#?(:clj (defmethod -pure clojure.lang.Delay [x] (delay x)))

#?(:clj (extend clojure.lang.Fn Applicative
          {:-fapply (fn [Ff Fa]
                      ;; The result is a new function of one input, which it passes to both `Ff`
                      ;; and `Fa`: `Ff` must return a function of one argument, which is then
                      ;; applied to `Fa`'s result for that same input.
                      (fn [b]
                        (.invoke (Ff b)
                          (Fa b))))}))
#?(:clj (defmethod -pure clojure.lang.Fn [a] (constantly a)))

#?(:clj (extend clojure.lang.AMapEntry Applicative
          {:-fapply (fn [me-f me-a]
                      ;; The keys act as an accumulated log: they are combined with the semigroup
                      ;; `<>`, in function-entry then value-entry order, while the value of the
                      ;; function entry is applied to the other value.
                      (clojure.lang.MapEntry/create
                        (<>                             (key me-f) (key me-a))
                        (.invoke (val me-f) (val me-a))))}))
#?(:clj (defmethod -pure clojure.lang.AMapEntry [x] (clojure.lang.MapEntry/create (mempty) x)))
