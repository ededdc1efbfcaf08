(ns hyperfiddle.ct.either
  "Either — values with two possibilities: Left a or Right b.
   https://hackage.haskell.org/package/base-4.22.0.0/docs/Data-Either.html

   In Haskell: data Either a b = Left a | Right b

   By convention, Left holds an error and Right holds a correct value
   (mnemonic: 'right' also means 'correct'). But this is convention, not
   a property of the type \u2014 Either is the pure algebraic coproduct.

   Either is the minimal definition of a coproduct. The categorical dual of
   a product (e.g. Pair). Pair is a\u00d7b, Either is a|b. Isomorphically:
   - a \u00d7 b \u21d4 a \u2227 b
   - a | b \u21d4 a \u2228 b \u2014 note this is OR, not XOR\u00b9.

   \u00b9 Either A B is inhabited whenever A is inhabited or B is inhabited, even
   if both are inhabited. This is a common misconception: values vs
   propositions. An *instance* of Either is always either Left a or Right b
   (constructors are disjoint), so a single value cannot be both at once.
   But the *proposition* A \u2228 B means: you have evidence for A or evidence
   for B (and you can indicate which). XOR is (A \u2228 B) \u2227 \u00ac(A \u2227 B), which
   requires additionally proving that A and B cannot both hold. 'Picking a
   side' at construction time does not provide that impossibility proof.

   Either-Maybe duality: Right \u2194 Just, Left \u2194 Nothing + error payload.
   Maybe is Either with a phantom Left type (unit). When you don't need to
   carry error information, use Maybe.

   Functor laws (fmap \u2014 Right-biased, Left is inert):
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

   Semigroup \u2014 left-biased for Right (first Right wins):
     Associativity: (<> (<> a b) c) = (<> a (<> b c))
     Right a <> _  = Right a
     Left  _ <> b  = b

   Bifunctor laws (bimap maps both sides independently):
     Identity:    (bimap identity identity fab) = fab
     Composition: (bimap (comp f g) (comp h i) fab) = (bimap f h (bimap g i fab))
     + 5 derived laws (see bifunctor.cljc)

   No Monoid instance \u2014 Either has no natural identity element. Unlike Maybe
   where Nothing is mempty, there is no 'empty Either' that satisfies both
   (mappend mempty x) = x and (mappend x mempty) = x for all Either values.

   Context requirements:
   - pure/return need ap/*context* bound to Either. Use (ap/with-context Either ...).
   - Filterable fallback needs monoid/*context* for the error type (Left mempty).
   - bind, fmap, <*>, <>, bimap dispatch on the value's type \u2014 no context needed.

   Instances in this file:
     Functor, Bifunctor, Applicative (+ LiftA2), Monad, Semigroup, Filterable.
   Instances in other files:
   - Foldable \u2014 foldable.cljc (foldMap, foldl, foldr, null)
   - Traversable \u2014 traversable.cljc (traverse)"
  (:require [hyperfiddle.ct.function :refer [const]]
            [hyperfiddle.ct.semigroup :refer [Semigroup <>]]
            [hyperfiddle.ct.functor :as F :refer [Functor fmap]]
            [hyperfiddle.ct.bifunctor :as bf :refer [Bifunctor bimap]]
            [hyperfiddle.ct.applicative :as ap :refer [Applicative ApplicativeLiftA2 fapply]]
            [hyperfiddle.ct.monad :as M :refer [Monad bind return valid-bind-return-value? mlet]]
            [hyperfiddle.ct.monoid :as monoid :refer [mempty]]
            [hyperfiddle.ct.maybe :refer [just nothing just? from-just]]
            [hyperfiddle.ct.filterable :as filterable :refer [Filterable mapMaybe catMaybes drain]]
            [hyperfiddle.ct.pair :refer [pair]]
            [hyperfiddle.ct.clojure-helpers :refer [curry]]
            [hyperfiddle.rcf :refer [tests]]))

;; Both deftypes list this protocol last in their bodies, which makes `either?` true for them. The
;; protocol object itself serves as the context value that ap/-pure dispatches on.
(defprotocol Either
  "https://hackage.haskell.org/package/base-4.22.0.0/docs/Data-Either.html
   Marker protocol for the Either sum type (Left a | Right b).

   No methods — Either is a data type, not a typeclass. This protocol exists
   as a dispatch target for multimethods that need to key on 'any Either':
   - ap/-pure dispatches on Either to produce (right a)
   - valid-bind-return-value? dispatches on Left/Right for bind postconditions")

;; from-right, from-left and the bind postconditions use this check to reject non-Either input.
(defn either?
  ":: any → Bool — true if the object satisfies the Either protocol (Left or Right)."
  [x] (satisfies? Either x))

;; The deftype method bodies below call these functions, so they must be declared before the
;; deftypes compile.
(declare either semigroup-mappend fapply-either monad-bind)

(deftype Right [b]
  #?@(:clj [Object
            (toString [_] (str "#" `Right [b]))
            ;; The class symbol's hash is mixed in, so (right 1), (left 1) and plain 1 do not share
            ;; a hash just because their payloads match.
            (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash `Right) (hash b)))
            ;; Equality requires the same deftype, so (right 1) never equals (left 1), even though
            ;; both hold 1.
            (equals [_ other]
              (and (instance? Right other)
                   (= b (.-b ^Right other))))]
      :cljs [IPrintWithWriter (-pr-writer [this writer opts] (pr-sequential-writer writer pr-writer (str "#" `Right) "(" " " ")" opts [b]))
             IHash (-hash [_] (hash-combine `Right (hash b))) ; hash-combine symbol to make sure there is no collision with underlying b
             IEquiv (-equiv [_ other] (and (instance? Right other)
                                           (= b (.-b ^Right other))))])

  Monad
  (-bind [this a->mb]
    (monad-bind this a->mb))

  Applicative
  (-fapply [this either-v]
    (fapply-either this either-v))

  Bifunctor
  ;; Only g runs; f is ignored because there is no Left payload to map.
  (-bimap [_ _f g]
    (Right. (g b)))

  Functor
  (-fmap [_ f]
    (Right. (f b)))

  Semigroup
  (-<> [this either-b]
    (semigroup-mappend this either-b))

  Either)

(defn right
  "https://hackage.haskell.org/package/base-4.22.0.0/docs/Data-Either.html#v:Right
   :: b -> Right b"
  [b]
  ;; ->Right is the positional factory that deftype generates; the constructor adds no validation.
  (->Right b))

(defn right?
  "https://hackage.haskell.org/package/base-4.22.0.0/docs/Data-Either.html#v:isRight
   :: Either a b → Bool"
  [either] (instance? Right either))

(defn from-right
  "https://hackage.haskell.org/package/base-4.22.0.0/docs/Data-Either.html#v:fromRight
   :: b → Either a b → b — extract Right value, or return default."
  [b either]
  ;; This assert only fires when Clojure assertions are enabled. Otherwise a non-Either value falls
  ;; through to the default.
  (assert (either? either) (str "from-right expects an Either value, got: " (pr-str (type either))))
  ;; For a Left, the default comes back, so (from-right 0 (left :e)) gives 0.
  (if (right? either) (.-b ^Right either) b))

;; `either` turns each Right into just and each Left into nothing, and mapMaybe keeps the justs.
;; For example, [(right 1) (left :e) (right 2)] yields 1 and 2.
(defn rights
  "https://hackage.haskell.org/package/base-4.22.0.0/docs/Data-Either.html#v:rights
   :: [Either a b] → [b] — extract all Right values in order."
  [eithers] (mapMaybe (either (const nothing) just) eithers))

#?(:clj
   ;; Makes the JVM printer use the toString above instead of the default object form.
   (defmethod print-method Right [v w]
     (.write ^java.io.Writer w (.toString ^Right v))
     nil))

(deftype Left [a]
  #?@(:clj [Object
            (toString [_] (str "#" `Left [a]))
            (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash `Left) (hash a)))
            (equals [_ other]
              (and (instance? Left other)
                   (= a (.-a ^Left other))))]
      :cljs [IPrintWithWriter (-pr-writer  [this writer opts] (pr-sequential-writer writer pr-writer (str "#" `Left) "(" " " ")" opts [a]))
             IHash (-hash [_] (hash-combine `Left (hash a)))
             IEquiv (-equiv [_ other] (and (instance? Left other)
                                           (= a (.-a ^Left other))))])

  Monad
  (-bind [this a->mb]
    (monad-bind this a->mb))

  Applicative
  (-fapply [this either-v]
    (fapply-either this either-v))

  Bifunctor
  ;; Only f runs on the Left payload; g is ignored.
  (-bimap [_ f _g]
    (Left. (f a)))

  Functor
  ;; The function is never called; the same Left instance comes back.
  (-fmap [this _f] this)

  Semigroup
  (-<> [this either-b]
    (semigroup-mappend this either-b))

  Either)

(defn left
  "https://hackage.haskell.org/package/base-4.22.0.0/docs/Data-Either.html#v:Left
   :: a -> Left a"
  [a]
  (->Left a))

(defn left?
  "https://hackage.haskell.org/package/base-4.22.0.0/docs/Data-Either.html#v:isLeft
   :: Either a b → Bool"
  [either] (instance? Left either))

(defn from-left
  "https://hackage.haskell.org/package/base-4.22.0.0/docs/Data-Either.html#v:fromLeft
   :: a → Either a b → a — extract Left value, or return default."
  [a either]
  ;; As with from-right, this check applies only when assertions are enabled.
  (assert (either? either) (str "from-left expects an Either value, got: " (pr-str (type either))))
  ;; For a Right, the default comes back, so (from-left :none (right 5)) gives :none.
  (if (left? either) (.-a ^Left either) a))

(defn lefts
  "https://hackage.haskell.org/package/base-4.22.0.0/docs/Data-Either.html#v:lefts
   :: [Either a b] → [a] — extract all Left values in order."
  [eithers] (mapMaybe (either just (const nothing)) eithers))

#?(:clj
   (defmethod print-method Left [v w]
     (.write ^java.io.Writer w (.toString ^Left v))
     nil))

;; Instance checks decide the branch, so any value outside these two types ends in the ex-info
;; below.
(defn either
  "https://hackage.haskell.org/package/base-4.22.0.0/docs/Data-Either.html#v:either
   :: (a → c) → (b → c) → Either a b → c — catamorphism (case analysis).
   Not a constructor. Use `left` or `right`.
   If Left a, apply the first function to a; if Right b, apply the second to b.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [a->c...] ^{:curried true} [a->c b->c...] [a->c b->c either-a-b])}
  ;; With only a->c given, the returned fn takes either both remaining arguments or just b->c.
  ;; Taking just b->c gives back the two-argument closure.
  ([a->c] (fn ([b->c either-a-b] (either a->c b->c either-a-b)) ([b->c] (either a->c b->c))))
  ([a->c b->c] (fn [either-a-b] (either a->c b->c either-a-b)))
  ;; The nil defaults passed to from-left and from-right are never used, because the cond has
  ;; already established the variant.
  ([a->c b->c either-a-b] (cond (left? either-a-b) (a->c (from-left nil either-a-b))
                                (right? either-a-b) (b->c (from-right nil either-a-b))
                                :else (throw (ex-info (str "either expects a Left or Right value, got: " (pr-str (type either-a-b))) {:value either-a-b})))))

;; Lefts and Rights keep their input order within each side. For example, [(left :a) (right 1)
;; (left :b)] gives a pair of [:a :b] and [1].
(defn partition-eithers
  "https://hackage.haskell.org/package/base-4.22.0.0/docs/Data-Either.html#v:partitionEithers
   :: [Either a b] → ([a], [b]) — partition into Lefts and Rights."
  [eithers]
  ;; bf/first and bf/second rebuild the accumulator pair with conj applied to one component only.
  (reduce (fn [pair either-a-b]
            (either (fn [a] (bf/first #(conj % a) pair))
                    (fn [b] (bf/second #(conj % b) pair))
                    either-a-b))
          ;; Vectors make conj append, which preserves input order.
          (pair [] [])
          eithers))

;;; Functor — -fmap defined inline in deftype

;;; Bifunctor — bimap defined inline in deftype

;;; Semigroup

(defn- semigroup-mappend [either-a either-b]
  ;; The first Right wins. (<> (left 1) (right 2)) gives (right 2), (<> (right 1) (right 2)) gives
  ;; (right 1), and two Lefts give the second Left.
  (either (const either-b)
          (const either-a)
          either-a))

;;; Applicative

(defmethod ap/-pure Either [a]
  (right a))

(defn- fapply-either [either-f either-v]
  ;; A Left function produces a fresh Left with the same payload. A Right function is fmapped over
  ;; either-v, so a Left argument passes through as itself.
  (either left
          (fn [b] (fmap b either-v))
          either-f))

(extend-type Right ApplicativeLiftA2
  (-liftA2 [fa f fb]
    ;; fa is known to be a Right here, since this is extended on Right. The payloads are combined
    ;; only when fb is a Right too; otherwise the Left fb is returned.
    (if (right? fb)
      (let [b (.-b ^Right fa)]
        (right (f b (.-b ^Right fb))))
      fb)))
(extend-type Left ApplicativeLiftA2
  ;; A Left fa is returned even when fb is also a Left, so the leftmost Left wins.
  (-liftA2 [fa _f _fb]
    fa))

;;; Monad

(defn- monad-bind [mb b->mb]
  ;; A Left is returned as is, and the continuation never runs.
  (either (const mb)
          (fn [b]
            ;; This dynamic binding lets return or pure inside the continuation build a Right
            ;; without an explicit context. It covers only the synchronous call.
            (binding [ap/*context* Either]
              (b->mb b)))
          mb))

;; These are bind postchecks: whatever the continuation returns must itself be an Either, for
;; either variant of the input.
(defmethod M/valid-bind-return-value? Left [_a b] (either? b))
(defmethod M/valid-bind-return-value? Right [_a b] (either? b))

;;; Filterable

(extend-type Right Filterable
  (-mapMaybe [fa a->mb]
    (let [mb (a->mb (.-b ^Right fa))]
      (if (just? mb)
        (right (from-just mb))
        (left (mempty))))))

(extend-type Left Filterable
  ;; The function is not applied, and the Left passes through unchanged.
  (-mapMaybe [fa _a->mb]
    fa))

;;; Deprecated
;; unwrap! will move to the Exception monad.

(defn unwrap!
  ":: Either a b → b — extract Right, or throw Left.
   DEPRECATED: will move to the Exception monad. See section comment above."
  [e] (either #(throw %) identity e))
