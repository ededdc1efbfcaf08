;; Function combinators written as multi-arity functions in which every partial arity closes over
;; the given arguments and calls back into the full arity, so only the full arity does the work.
;; `&` is built from `flip` and `$` rather than written out, so it depends on both. The three
;; caching and binding helpers each return a fresh closure, and the two caches keep their state in
;; a `volatile!` private to that closure, so separate wrappers never share a cache.
(ns ^{:doc "Core function combinators \u2014 the morphisms and operators of a CCC.\n   https://hackage.haskell.org/package/base/docs/Data-Function.html\n\n   In category theory, these are the primitive operations of a Cartesian Closed\n   Category (CCC) \u2014 the categorical structure underlying typed lambda calculus:\n   - `id`    \u2014 identity morphism (id \u2218 f = f = f \u2218 id)\n   - `dot`   \u2014 composition (the (.) operator, associative)\n   - `const` \u2014 terminal morphism factored through the exponential (K combinator)\n   - `$`     \u2014 evaluation morphism (the counit of the curry/eval adjunction)\n   - `flip`  \u2014 symmetry of the internal hom (C combinator)\n   - `fix`   \u2014 least fixpoint (Y combinator, requires domain completeness)\n\n   WHY curried versions exist:\n   The Applicative composition law requires (.) as a VALUE:\n     pure (.) <*> u <*> v <*> w = u <*> (v <*> w)\n   Each <*> supplies one argument. Without currying, `(pure comp)` would need\n   all arguments at once. `dot`, `const`, `flip` are curried via the `curry`\n   macro so they can participate in the Applicative tower. See\n   `clojure-helpers/curry` for the full rationale.\n\n   `$` is NOT curried \u2014 its 1-arity ($ y) is the reverse section \u03bbf.f(y),\n   a different operation from curried partial application. See the `$` docstring.\n\n   Haskell parity: id, const, (.), flip, ($), (&), fix, on, applyWhen.\n   All implemented except applyWhen (Clojure's cond-> covers the use case).\n\n   Non-Haskell utilities (below the separator):\n   - `memoize-1` \u2014 LRU-1 cache with identical? comparison\n   - `run-once`  \u2014 compute-once cache (first call wins)\n   - `capturing` \u2014 snapshot dynamic bindings for lazy-seq safety"}
  hyperfiddle.ct.function
  (:require [hyperfiddle.ct.clojure-helpers :refer [curry]]
            [hyperfiddle.rcf :refer [tests]]))

(def ^{:doc "id :: a -> a"} id identity)

(defn flip
  {:arglists '(^{:curried true} [f...] ^{:curried true} [f a...] [f a b])
   :doc "flip :: (a -> b -> c) -> b -> a -> c.

  Curried – arities with ... return a fn expecting the remaining args."
   :curried true}
  ;; The last two arguments reach f swapped, so (flip - 1 10) evaluates (- 10 1) and returns 9.
  ([f b a] (f a b))
  ;; Fixes the argument that will land in f's second slot; the returned fn takes the one for the
  ;; first slot, so ((flip - 1) 10) is also 9.
  ([f b] #(f % b))
  ;; The returned fn accepts one or both remaining arguments and re-enters flip, so every way of
  ;; splitting the arguments gives the same result.
  ([f]   (fn ([a b] (flip f a b)) ([a] (flip f a)))))

(defn const
  {:arglists '(^{:curried true} [a...] [a _b])
   :doc "const :: a -> b -> a

  Curried – arities with ... return a fn expecting the remaining args."
   :curried true}
  ([a b] a)
  ;; The partial ignores whatever it is later given, so ((const 5) :x) returns 5.
  ([a] #(const a %)))

(defn dot
  {:arglists '(^{:curried true} [f...] ^{:curried true} [f g...] [f g a])
   :doc "(.) :: (b -> c) -> (a -> b) -> a -> c
     https://hackage.haskell.org/package/base/docs/Data-Function.html#v:.
     Curried function composition. Equivalent to Haskell's (.) operator.

     Key use case: the Applicative composition law requires curried (.) as a
     VALUE wrapped in `pure` and applied one argument at a time via <*>:
       pure (.) <*> u <*> v <*> w = u <*> (v <*> w)

  Curried – arities with ... return a fn expecting the remaining args."
   :curried true}
  ;; The right-hand function runs first: (dot inc #(* 2 %) 3) computes (* 2 3) = 6, then inc gives
  ;; 7.
  ([f g a] ; (dot f g a) = (f (g a))
   (f (g a)))
  ([f g] #(dot f g %))
  ;; As with flip, the 1-arity result takes g alone or g with the value, and both paths end in the
  ;; 3-arity.
  ([f] (fn ([g a] (dot f g a)) ([g] (dot f g)))))

(def ^{:arglists '([a] [a->b a])
       :doc "($) :: (a -> b) -> a -> b
   https://hackage.haskell.org/package/base/docs/Data-Function.html#v:-36-
   Function application. 2-arity applies f to a.

   WHY NOT curried: the 1-arity ($ y) is the REVERSE section λf.f(y) — it
   takes a function and applies it to y. This is NOT a curried partial of the
   2-arity (which would be ($ f) = λa.f(a), redundant with f itself).
   The reverse section is the Applicative interchange morphism:
     pure ($ y) <*> u = u <*> pure y
   Currying $ would reverse the partial direction and break the interchange law."}
  $
  ;; Built as an anonymous fn under def, so the 1-arity's call to `$` resolves through the var when
  ;; it runs, after the def has completed.
  (fn
    ([f a] (f a))
    ;; Holds the argument and waits for the function: (($ 3) inc) becomes ($ inc 3), which is 4.
    ([a] (fn [f] ($ f a)))))

;; Traced through flip's 3-arity, (& 3 inc) becomes ($ inc 3), which is 4, and (& 3) is flip's
;; 2-arity, a fn waiting for the function.
(def ^{:doc "(&) :: a -> (a -> b) -> b "}
  & (flip $))

;; The named fn g is the recursive reference handed to f, and (f g) is rebuilt on every call. For
;; example, if f maps rec to (fn [n] (if (zero? n) 1 (* n (rec (dec n))))), then ((fix f) 3) gives
;; 6.
(defn fix
  "fix :: (a -> a) -> a
   https://hackage.haskell.org/package/base/docs/Data-Function.html#v:fix
   Least fixpoint. f receives its own fixpoint (a recursive reference) as its
   argument, enabling anonymous recursion without def/letfn names.
   EAGER — Clojure is strict, so fix immediately unfolds. Haskell's fix is lazy
   (works for infinite structures). Here, non-terminating unfoldings stack-overflow."
  [f] (fn g [x] ((f g) x)))

(defn on
  {:arglists '(^{:curried true} [f...] ^{:curried true} [f g...] ^{:curried true} [f g a...] [f g a b])
   :doc "on :: (b -> b -> c) -> (a -> b) -> a -> a -> c
   https://hackage.haskell.org/package/base/docs/Data-Function.html#v:on
   Apply a binary function to the results of applying a unary function to two
   arguments. (on f g) x y = f (g x) (g y).
   Classic use: (sort-by (on compare :name) people) — compare people by name.
   Clojure's sort-by covers the primary use case, but `on` composes more
   generally: any binary combinator can be lifted through a projection.

  Curried – arities with ... return a fn expecting the remaining args."
   :curried true}
  ;; Projects both arguments before combining them, so (on + count "ab" "xyz") is (+ 2 3) = 5.
  ([f g a b]
   (f (g a) (g b)))
  ([f g a] #(on f g a %))
  ([f g] (fn ([a b] (on f g a b)) ([a] (on f g a))))
  ;; Each partial arity here accepts any number of the remaining arguments and forwards to the
  ;; matching arity of on.
  ([f] (fn ([g a b] (on f g a b)) ([g a] (on f g a)) ([g] (on f g)))))

(defn memoize-1
  "Intercept calls to `f`. Caches passed arguments and the result of the first
  application of `f`. Subsequent calls will run `f` if at least one of the newly
  passed args isn't `identical?` to the previous corresponding one. Comparable
  to clojure.core/memoize but only retain the last call and compare by
  `identical?` instead of `=`. Image: LRU cache of size 1."
  [f]
  ;; A fresh Object goes in both slots of the initial state, and no caller can hold a reference to
  ;; it, so a first call cannot match the stored args.
  (let [sentinel (Object.)
        state (volatile! [[sentinel] sentinel])]
    (fn [& args]
      (let [[prev-args prev-ret] (deref state)]
        ;; This compares positions pairwise by reference, so two separately built but equal vectors
        ;; still miss and run f again, and so does a call with another number of args.
        (if (and (= (count prev-args) (count args)) (every? true? (mapv identical? prev-args args)))
          prev-ret
          (let [ret (apply f args)]
            ;; The new args and result replace the previous pair, so at most one call is
            ;; remembered.
            (vreset! state [args ret])
            ret))))))

(defn run-once
  "Memoize a unary function after its first call. Returns a function that calls
  `(f x)` on the first invocation, caches the result, and returns the cached
  value on all subsequent calls (ignoring x). Image: memoize-1 with capacity 1
  and no argument comparison — the first call wins unconditionally.
  Primary use case: the Store comonad wraps its pure accessor in run-once so
  that repeated extract on the same Store instance is O(1).
  NOT thread-safe — volatile! is not atomic across concurrent callers. Duplicate
  computation is possible but benign for pure functions (last write wins)."
  [f]
  ;; The sentinel stands for "not yet computed", so a cached nil or false result is still treated
  ;; as a hit.
  (let [sentinel (Object.)
        cache   (volatile! sentinel)]
    (fn [x]
      (let [cached (deref cache)]
        (if (identical? sentinel cached)
          ;; vreset! returns the value it stores, so the first call hands back (f x) directly.
          (vreset! cache (f x))
          cached)))))

;; bound-fn* records the bindings in force when capturing is called, not when a lazy sequence later
;; realizes the call.
(defn capturing
  "Wrap f so it runs with the JVM dynamic bindings active at capture time.
   On CLJS, returns f unchanged — CLJS has no thread-local bindings to capture.
   Use this to make lazy sequences binding-safe: (map (capturing recurse) children)."
  [f]
  #?(:clj  (bound-fn* f)
     :cljs f))

;; Root value :root, which a binding form can replace on the current thread.
(def ^:private ^:dynamic *test-env* :root)
