(ns ^{:doc "Maybe — the simplest sum type: a value that may or may not be present.
   https://hackage.haskell.org/package/base-4.21.0.0/docs/Data-Maybe.html

   In Haskell: data Maybe a = Nothing | Just a

   Maybe is the canonical optional type — the coproduct of a with the unit
   type. Categorically, Maybe is the free pointed functor: the simplest way
   to add a 'missing' case to any type. It is the identity of the Alternative
   monoid (when Alternative is implemented).

   Why Maybe in Clojure — isn't nil enough?
   Clojure's nil conflates three distinct concepts: absence ('no value'),
   the value nil itself, and logical falsity. This makes nil-punning fragile
   when nil is a legitimate domain value. Maybe distinguishes:
   - (just nil)  — a value IS present, and it happens to be nil
   - nothing     — no value at all
   - (just false) — a value IS present, and it's false
   Code that pattern-matches on just?/nothing? is immune to nil-punning bugs.

   Design: Both Just and Nothing use deftype (not defrecord) — neither is a map.
   This prevents map operations (assoc, dissoc, keys) from leaking through.
   Just carries one field [a]; Nothing is a singleton with no fields.

   Functor laws (fmap):
     Identity:    (fmap identity fa)      = fa
     Composition: (fmap (comp f g) fa)    = (fmap f (fmap g fa))

   Applicative laws (in terms of <*> and pure):
     Identity:    (<*> (pure identity) v) = v
     Composition: (-> (pure dot) (<*> u) (<*> v) (<*> w)) = (<*> u (<*> v w))
     Homomorphism: (<*> (pure f) (pure x)) = (pure (f x))
     Interchange: (<*> u (pure y)) = (<*> (pure ($ y)) u)

   Monad laws (in terms of >>= and return):
     Left identity:  (>>= (return a) k) = (k a)
     Right identity: (>>= m return)      = m
     Associativity:  (>>= (>>= m k) h)  = (>>= m (fn [x] (>>= (k x) h)))
     Functor consistency: (fmap f m)     = (>>= m (comp return f))

   Semigroup (conditional — inner values must be Semigroups for Just<>Just):
     Associativity: (<> (<> a b) c) = (<> a (<> b c))
     Nothing <> x = x, x <> Nothing = x (Nothing is identity element)

   Monoid: mempty = nothing (unconditional — no constraint on inner type).

   Context requirements:
   pure/return need ap/*context* bound to Maybe. Use (ap/with-context Maybe ...).
   bind, fmap, <*>, <> dispatch on the value's type — no context needed.

   Instances in this file: Functor, Applicative (+ LiftA2), Monad, Semigroup, Monoid.
   Instances in other files:
   - Foldable — foldable.cljc (foldMap, foldl, foldr, null)
   - Traversable — traversable.cljc (traverse)
   - Filterable — filterable.cljc (mapMaybe)"}
  hyperfiddle.ct.maybe
  (:require [hyperfiddle.ct.functor :as F :refer [Functor fmap]]
            [hyperfiddle.ct.applicative :as ap :refer [Applicative ApplicativeLiftA2 fapply]]
            [hyperfiddle.ct.monad :as M :refer [Monad bind return valid-bind-return-value? mlet]]
            [hyperfiddle.ct.semigroup :refer [Semigroup <>]]
            [hyperfiddle.ct.monoid :as monoid :refer [Monoid mempty mappend]]
            [hyperfiddle.ct.function :refer [const $]]
            [hyperfiddle.ct.clojure-helpers :refer [curry]]
            [hyperfiddle.rcf :refer [tests]]))

;; Declared by both Just and Nothing and by nothing else in this file. maybe? tests membership with
;; satisfies? against it, and ap/-pure is registered under it as a dispatch value.
(defprotocol Maybe
  "https://hackage.haskell.org/package/base-4.21.0.0/docs/Data-Maybe.html
   Marker protocol for the Maybe sum type (Just a | Nothing).

   No methods — Maybe is a data type, not a typeclass. This protocol exists
   as a dispatch target for multimethods that need to key on 'any Maybe':
   - ap/-pure dispatches on Maybe to produce (just a)
   - monoid/-mempty dispatches on Just/Nothing to produce nothing
   - valid-bind-return-value? dispatches on Just/Nothing for bind postconditions")

; https://hackage.haskell.org/package/base-4.21.0.0/docs/Data-Maybe.html#t:Maybe
(declare ->Just) ; -fmap below runs after the deftype has defined it
(deftype Just [a]
  Maybe
  Functor
  ;; The result is always rewrapped in a new Just, even when f returns nil or false. So (fmap
  ;; (constantly nil) (just 1)) is (just nil), not nothing: fmap never changes a present value into
  ;; an absent one.
  (-fmap [_ f] (->Just (f a)))
  Object
  ;; The print-method defined below writes this same string, so the REPL shows the type symbol
  ;; followed by the wrapped value inside a vector.
  (toString [_] (str "#" `Just [a]))
  ;; Mixes the hash of the type symbol with the hash of the wrapped value. (just x) therefore
  ;; hashes differently from x, and two Justs that are equal under equals get the same hash, as
  ;; hash-based collections require.
  (hashCode [_] #?(:clj  (clojure.lang.Murmur3/mixCollHash (hash `Just) (hash a))
                   :cljs (hash-combine (hash `Just) (hash a))))
  ;; The instance? check comes first, so comparing against a Nothing or any non-Just returns false
  ;; before the field is read. The inner values are then compared with Clojure =.
  (equals [_ other] (and (instance? Just other) ; this could be a Nothing
                         (= a (.a ^Just other))))) ; deftype doesn't have value semantics

; https://hackage.haskell.org/package/base-4.21.0.0/docs/Data-Maybe.html#t:Maybe
(deftype Nothing []
  Maybe
  Functor
  ;; f is never called; the same Nothing instance is returned, so mapping over absence costs
  ;; nothing.
  (-fmap [this _] this)
  Object
  (toString [_] "hyperfiddle.ct.maybe/nothing")
  ;; Every Nothing hashes to the hash of the type symbol and equals every other Nothing. A freshly
  ;; built (->Nothing) is therefore interchangeable with `nothing`.
  (hashCode [_] (hash `Nothing))
  (equals [_ other] (instance? Nothing other)))

#?(:clj (defmethod print-method hyperfiddle.ct.maybe.Nothing
          [v ^java.io.Writer w] (doto w (.write (.toString v))) nil))

#?(:clj (defmethod print-method hyperfiddle.ct.maybe.Just
          [v ^java.io.Writer w] (doto w (.write (.toString v))) nil))

;; Code in this file tests for absence with instance? rather than identity. Using this shared value
;; is a convention and is not required for correctness.
(def ^{:doc "https://hackage.haskell.org/package/base-4.21.0.0/docs/Data-Maybe.html#v:Nothing
   :: Nothing — the singleton 'absent' value."}
  nothing (->Nothing))

(defn just
  "https://hackage.haskell.org/package/base-4.21.0.0/docs/Data-Maybe.html#v:Just
   :: a -> Maybe a"
  [a] (->Just a))

;; Type-based, not truth-based: nil, false, 0 and "" all give false, as the tests below check.
(defn just?
  "https://hackage.haskell.org/package/base-4.21.0.0/docs/Data-Maybe.html#v:isJust
   :: Maybe a → Bool"
  [object] (instance? Just object))

(defn nothing?
  "https://hackage.haskell.org/package/base-4.21.0.0/docs/Data-Maybe.html#v:isNothing
   :: Maybe a → Bool"
  [object] (instance? Nothing object))

;; Accepts any type that declares the Maybe protocol, not only the two deftypes here.
(defn maybe?
  ":: any → Bool — true if the object satisfies the Maybe protocol (Just or Nothing)."
  [object] (satisfies? Maybe object))

(defn from-just
  ; partial
  "https://hackage.haskell.org/package/base-4.21.0.0/docs/Data-Maybe.html#v:fromJust
   :: Maybe a → a — extract the value from a Just. Throws on Nothing.
   Prefer from-maybe when a default is available."
  [maybe-a]
  ;; Fails early with a message that names the type received and points to from-maybe, instead of
  ;; reading field a off a non-Just.
  (assert (just? maybe-a)
          (str "from-just requires a Just value, got: " (type maybe-a) " — use from-maybe for safe extraction with a default value"))
  ;; The ^Just hint lets the field be read directly without reflection. This is sound only because
  ;; the assert above has already checked the type.
  (.a ^Just maybe-a))

(defn maybe
  ; partial
  ; doc source: https://hackage.haskell.org/package/base-4.21.0.0/docs/Data-Maybe.html#v:maybe
  "https://hackage.haskell.org/package/base-4.21.0.0/docs/Data-Maybe.html#v:maybe
   :: b → (a → b) → Maybe a → b — catamorphism (case analysis) for Maybe.
   If Just a, apply f to a. If Nothing, return default.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [default...] ^{:curried true} [default f...] [default f maybe-a])}
  ;; With only the default supplied, returns a function that accepts either f and the Maybe
  ;; together, or f alone, which returns the one-argument form. For example ((maybe 0) inc (just
  ;; 1)) is 2, and (((maybe 0) inc) nothing) is 0.
  ([default] (fn ([f maybe-a] (maybe default f maybe-a))
                 ([f] (maybe default f))))
  ([default f] (fn [maybe-a] (maybe default f maybe-a)))
  ([default f maybe-a]                                      ; catamorphism
   ;; Rejects raw values such as nil. Without this check a nil would silently take the default
   ;; branch.
   (assert (maybe? maybe-a) (str "maybe expects a Maybe value (Just or Nothing), got: " (type maybe-a)))
   ;; Branches on just? rather than on the value's truthiness, so (just nil) and (just false) still
   ;; call f. For example (maybe :d inc (just 42)) gives 43, while (maybe :d inc nothing) gives :d.
   (if (just? maybe-a) (f (from-just maybe-a)) default)))

(defn from-maybe
  ; doc source: https://hackage.haskell.org/package/base-4.21.0.0/docs/Data-Maybe.html#v:fromMaybe
  "https://hackage.haskell.org/package/base-4.21.0.0/docs/Data-Maybe.html#v:fromMaybe
   :: a → Maybe a → a — extract with a default fallback.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [default...] [default maybe-a])}
  ([default] (fn [maybe-a] (from-maybe default maybe-a)))
  ;; Defined as maybe with identity, so it inherits maybe's assertion that the argument is a Just
  ;; or a Nothing.
  ([default maybe-a] (maybe default identity maybe-a)))

(defn list-to-maybe
  "https://hackage.haskell.org/package/base-4.21.0.0/docs/Data-Maybe.html#v:listToMaybe
   :: [a] → Maybe a — first element as Just, or Nothing if empty."
  [list-a]
  ;; empty? accepts nil, so a nil input yields nothing. A collection whose first element is nil
  ;; yields (just nil).
  (if (empty? list-a) nothing (just (first list-a))))

(defn maybe-to-list
  "https://hackage.haskell.org/package/base-4.21.0.0/docs/Data-Maybe.html#v:maybeToList
   :: Maybe a → [a] — Just a becomes (a), Nothing becomes ()."
  [maybe-a]
  ;; The Nothing branch returns an empty list, and a Just applies list to its value, giving a
  ;; one-element list. The tests compare against vectors, which works because Clojure's sequential
  ;; equality treats lists and vectors alike.
  (maybe (list) list maybe-a))

(extend-type Just
  Applicative
  ;; Unwraps the function and maps it over maybe-v, so a Nothing argument stays nothing through
  ;; Nothing's -fmap.
  (-fapply [maybe-f maybe-v] (fmap (from-just maybe-f) maybe-v)))

(extend-type Nothing
  Applicative
  ;; A missing function short-circuits: the argument is ignored and this Nothing is returned.
  (-fapply [maybe-f _] maybe-f))

(defmethod ap/-pure Maybe [a] (just a))

(extend-type Just
  ap/ApplicativeLiftA2
  ;; Both values are unwrapped only when fb is a Just; any other fb is returned unchanged. For
  ;; example (liftA2 + (just 1) (just 2)) gives (just 3), while a Nothing fb gives that Nothing.
  (ap/-liftA2 [fa f fb]
    (if (just? fb)
      (let [a (.a ^Just fa)]
        (just (f a (.a ^Just fb))))
      fb)))

(extend-type Nothing
  ap/ApplicativeLiftA2
  ;; Short-circuits on the left: f is never called and fb is never inspected.
  (ap/-liftA2 [fa f fb] fa))

(extend-type Just
  Monad
  (-bind [ma a->mb] (binding [ap/*context* Maybe] (a->mb (from-just ma)))))

(extend-type Nothing
  Monad
  ;; Never calls the continuation. This is what makes an mlet chain stop at the first nothing.
  (-bind [ma a->mb] ma))

;; After binding a Just, the continuation may return either a Just or a Nothing; a raw value such
;; as 42 is rejected.
(defmethod M/valid-bind-return-value? Just [a b] (maybe? b))
;; After binding a Nothing, only a Nothing is accepted, matching -bind above, which returns ma
;; itself.
(defmethod M/valid-bind-return-value? Nothing [a b] (nothing? b))

(extend-type Just
  Semigroup
  ;; When b is not a Just, a is returned, so Nothing acts as the right identity. Only two Justs
  ;; reach the inner combination, and it asserts first that both wrapped values satisfy Semigroup.
  (-<> [a b]
    (if (just? b)
      (let [va (.a ^Just a) vb (.a ^Just b)
            sa? (satisfies? Semigroup va) sb? (satisfies? Semigroup vb)]
        (assert (and sa? sb?)
          (str "Just <> Just requires inner Semigroups. "
               ;; When both inner values fail the check, only the left one is named in the message.
               (cond (not sa?) (str (type va) " (left) is not a Semigroup")
                     (not sb?) (str (type vb) " (right) is not a Semigroup"))))
        ;; The inner combination is delegated to the inner type's <>, and the result is rewrapped.
        ;; For example (just [1 2]) <> (just [3 4]) gives (just [1 2 3 4]).
        (just (<> va vb)))
      a)))

(extend-type Nothing
  Semigroup
  ;; Left identity: b is returned unchanged, whatever it is.
  (-<> [_ b] b))

;; mempty is nothing for either constructor and does not depend on the inner value, so no inner
;; Monoid is required.
(defmethod monoid/-mempty Just [] nothing)
(defmethod monoid/-mempty Nothing [] nothing)

;; Monoid: mappend is <> (the Semigroup operation IS the Monoid operation here).
;; No separate -mappend needed — Semigroup's -<> is the single source of truth.
;; GHC: mappend Nothing b = b, mappend a Nothing = a, mappend (Just a) (Just b) = Just (mappend a b)
;; Already covered by Semigroup -<> above: Nothing <> b = b, a <> Nothing = a, Just <> Just = inner <>

(tests
  (just :x) := (->Just :x)
  (just?    (just :x)) := true
  (just?    nothing)   := false
  (nothing? (just :x)) := false
  (nothing? nothing)   := true

  ; just? rejects non-Just values (dispatch, not pun on truthiness)
  (just? 42)       := false
  (just? "hello")  := false
  (just? [(just :x)]) := false
  (just? nil)      := false
  (just? false)    := false
  (just? true)     := false
  (just? 0)        := false
  (just? "")       := false

  ; from-just extracts
  (from-just (just :x)) := :x
  (from-just (just nil)) := nil
  (from-just (just false)) := false
  ;; Fails with the assertion message built in from-just.
  (tap (from-just nothing)) :throws := (error-message "requires a Just value, got")

  ; maybe — case analysis
  (maybe :default inc (just 42)) := 43
  (maybe :default inc nothing)   := :default
  ; maybe on (just nil) — nil is a present value
  (maybe "default" (partial str "value:") (just nil)) := "value:"
  (maybe "default" (partial str "value:") nothing)    := "default"

  ; from-maybe — default fallback
  (from-maybe 0 (just 42)) := 42
  (from-maybe 0 nothing)   := 0

  ; currying
  (let [maybe-inc (maybe :default inc)]
    ;; The default-only arity returns a function that still accepts f and the Maybe one at a time.
    (maybe-inc (just 42)) := 43
    (maybe-inc nothing)   := :default)

  ; list-to-maybe
  (list-to-maybe [1 2 3]) := (just 1)
  (list-to-maybe [])      := nothing

  ; maybe-to-list
  (maybe-to-list (just 1)) := [1]
  (maybe-to-list nothing)  := []

  ; object protocol methods
  (class (->Just 1)) := Just
  (hash (just :x))   := (hash (just :x))
  (= (just :x) (just :x)) := true
  (= (just :x) (just :y)) := false
  (= (just 1) (just "1")) := false ; deftype doesn't have contagious equality like clojure data
  ;; Nested Justs are never flattened: the inner (just 1) is compared with 1 and is not equal to
  ;; it.
  (= (just (just 1)) (just 1)) := false ; also these are not monads

  ; Functor laws
  ; Identity: (fmap identity fa) = fa
  (fmap identity (just :x)) := (just :x)
  (fmap identity nothing)   := nothing

  ; Composition: (fmap (comp f g) fa) = (fmap f (fmap g fa))
  (let [f inc, g inc]
    (fmap (comp f g) (just 1)) := (fmap f (fmap g (just 1)))
    (fmap (comp f g) nothing)  := (fmap f (fmap g nothing)))

  ; Applicative laws
  (binding [ap/*context* Maybe]
    ; Identity: (<*> (pure identity) v) = v
    (fapply (just identity) (just :x)) := (just :x)
    (fapply (just identity) nothing)   := nothing

    ; Homomorphism: (<*> (pure f) (pure x)) = (pure (f x))
    (fapply (just inc) (just 5)) := (just 6)

    ; Interchange: (<*> u (pure y)) = (<*> (pure ($ y)) u)
    (let [u (just inc)] (fapply u (just 5)) := (fapply (just ($ 5)) u)))

  ; ApplicativeLiftA2 laws
  (require '[hyperfiddle.ct.applicative :refer [liftA2]])
  (binding [ap/*context* Maybe]
    (liftA2 + (just 1)  (just 2)) := (just 3)
    ;; A Nothing on either side wins; + is never called.
    (liftA2 + (just 1)  nothing)  := nothing
    (liftA2 + nothing   (just 2)) := nothing
    (liftA2 + nothing   nothing)  := nothing
    ; Agreement with fapply
    (liftA2 + (just 1) (just 2))  := (fapply (fmap (partial partial +) (just 1)) (just 2)))

  ; Monad laws
  ; Left identity: (>>= (return a) k) = (k a)
  (binding [ap/*context* Maybe]
    (let [k (fn [a] (return (inc a)))]
      (bind (return 1) k) := (k 1)))

  ; Right identity: (>>= m return) = m
  (binding [ap/*context* Maybe]
    (bind (just 1) return)  := (just 1)
    (bind nothing return)   := nothing)

  ; Associativity: (>>= (>>= m k) h) = (>>= m (fn [x] (>>= (k x) h)))
  (binding [ap/*context* Maybe]
    (let [k (fn [a] (just (inc a)))
          h (fn [a] (just (* a 3)))]
      (bind (bind (just 1) k) h)
      := (bind (just 1) (fn [a] (bind (k a) h))))
    ; With nothing — short-circuits
    (let [k (fn [a] (just (inc a)))
          h (fn [a] (just (* a 3)))]
      ;; The inner bind returns nothing without calling k, and the outer one then skips h.
      (bind (bind nothing k) h)
      := (bind nothing (fn [a] (bind (k a) h)))))

  ; Functor consistency: (fmap f m) = (>>= m (comp return f))
  (binding [ap/*context* Maybe]
    (fmap inc (just 1))
    := (bind (just 1) (fn [a] (return (inc a))))
    (fmap inc nothing)
    := (bind nothing (fn [a] (return (inc a))))
    ; works for any f
    (fmap str (just 42))
    := (bind (just 42) (fn [a] (return (str a)))))

  ; valid-bind-return-value?
  (M/valid-bind-return-value? Just (just 1)) := true
  (M/valid-bind-return-value? Just nothing)  := true
  (M/valid-bind-return-value? Just 42)       := false
  (M/valid-bind-return-value? Nothing nothing) := true
  (M/valid-bind-return-value? Nothing (just 1)) := false

  ; mlet (monad comprehension)
  (binding [ap/*context* Maybe]
    (valid-bind-return-value? Maybe (mlet [x (just 1) y (just 2)] (return (+ x y)))) := true
    (mlet [x (just 1) y (just 2)] (return (+ x y))) := (just 3)
    ;; The chain stops at the first nothing, so the final return is never evaluated.
    (mlet [x (just 1) _ nothing]  (return (+ x 1))) := nothing
    (mlet [x nothing  _ (just 2)] (return (+ x 1))) := nothing
    ; multi-step with intermediate values
    (mlet [x (just 3) y (just (* x 2)) z (just (+ y 1))]
      (return [x y z]))
    := (just [3 6 7])
    ; can return nothing mid-chain
    (mlet [x (just 1) _ nothing y (just 2)] (return (+ x y))) := nothing)

  ; Semigroup laws — Just <> Just
  (<> (just :a) (just :b)) := (just :b)       ; inner Keyword IS a Semigroup (last-write-wins)
  (<> (just :a) (just (just (just :x)))) := (just (just (just :x))) ; only :b IS a semigroup here so last write wins
  (<> (just (just :x)) (just (just :y))) := (just (just :y))  ; both Maybe, both Semigroup
  (<> (just [1 2]) (just [3 4])) := (just [1 2 3 4])  ; vectors ARE semigroups

  ; Semigroup laws — Nothing is identity
  (<> nothing (just :a)) := (just :a)          ; left identity
  (<> (just :a) nothing) := (just :a)          ; right identity
  (<> nothing nothing) := nothing              ; both identity

  ; Semigroup — crash when inner value is not a Semigroup
  (<> (just 1) (just 2))            :throws AssertionError
  ;; A function is not a Semigroup, so the assertion fires before any combination is attempted.
  (<> (just :a) (just inc))         :throws AssertionError
  (<> (just {:a 1}) (just {:b 2}))  :throws AssertionError  ; maps are NOT semigroups

  ; Semigroup associativity: (<> (<> a b) c) = (<> a (<> b c))
  (<> (<> (just [:a]) (just [:b])) (just [:c]))
  := (<> (just [:a]) (<> (just [:b]) (just [:c])))

  ; Monoid: mempty — uses global hierarchy but satisfies? protocol check
  (satisfies? Monoid nothing) := true
  ;; mempty dispatches on the type of the value it is given and returns nothing.
  (mempty nothing) := nothing

  ;; Monoid definition — Just<>Just requires monoidal? v to be monoid
  (<> (just [1 2]) (just [3 4])) := (just [1 2 3 4])  ; vectors ARE monoids
  ;; The two strings combine to "b", as the test shows.
  (<> (just "a") (just "b")) := (just "b")       ; strings are NOT monoids (str concat omitted)
  (<> (just inc) (just dec)) :throws AssertionError

  ; Monoid associativity
  (<> (<> (just [1]) (just [2])) (just [3]))
  := (<> (just [1]) (<> (just [2]) (just [3])))

  ; Monoid mempty of any Maybe is nothing, whatever the inner value
  (mempty (just []))   := nothing
  (mempty (just "x"))  := nothing

  ;; why this design — exploring the space
  ; Maybe Just Just never simplifies — it always requires inner Semigroups.
  ; This is a conscious design choice, not a limitation to fix.
  ; The user must explicitly unwrap Just or add a Semigroup instance for their type.
  (<> (just [1 2]) (just [3 4])) := (just [1 2 3 4])   ; vectors ARE semigroups
  (<> (just :a) (just :b))        := (just :b)          ; last-write-wins
  ;; Numbers fail the inner Semigroup assertion, so the caller must unwrap the Justs or combine the
  ;; values some other way.
  (<> (just 1) (just 2))          :throws AssertionError ; Number is NOT a semigroup

)
