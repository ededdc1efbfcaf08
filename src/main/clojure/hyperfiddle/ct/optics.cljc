;; Builds profunctor optics as plain functions from a profunctor to a profunctor, so that `comp`
;; chains them. Constructors shape data with `dimap` around the strength, choice or closure of the
;; profunctor they receive. Eliminators pick a concrete witness: Forget reads foci out, Star over
;; Identity rewrites them, and Tagged injects a value back. Traversals go through the Wander
;; protocol. Several eliminators bind dynamic applicative or monoid contexts before running the
;; optic, and `pure`, `liftA2` and `mempty` calls made inside that run resolve against those
;; contexts.
(ns hyperfiddle.ct.optics
  "Profunctor optics \u2014 composable bidirectional data accessors.
   https://hackage.haskell.org/package/lens
   https://hackage.haskell.org/package/profunctor-optics

   An optic is a function `p a b -> p s t` where `p` is a profunctor.
   The constraints on `p` determine the optic's power:

     Optic type       | Profunctor constraint | Focus
     -----------------|-----------------------|------------------
     Iso              | Profunctor            | exactly 1 (bijection)
     Lens             | Strong                | exactly 1 in a product
     Prism            | Choice                | 0 or 1 in a sum
     Grate            | Closed                | all positions in a representation
     AffineTraversal  | Strong + Choice       | 0 or 1
     Traversal        | Wander                | 0 or more

   \u2500\u2500 Composition \u2500\u2500
   Optic composition is ordinary function composition (comp).
   (comp lens1 lens2) focuses through lens1 then lens2.
   The composed optic's constraint is the union of both constraints.

   \u2500\u2500 Eliminators \u2500\u2500
   Each eliminator instantiates the optic with a specific witness profunctor:
     view     \u2192 Forget a         (extract single focus)
     preview  \u2192 Forget (Maybe a) (extract optional focus)
     toListOf \u2192 Forget [a]       (collect all foci)
     over     \u2192 Star Identity    (modify focus)
     set      \u2192 Star Identity    (replace focus)
     review   \u2192 Tagged           (inject through a Prism)

   \u2500\u2500 Constructors \u2500\u2500
   Each constructor builds an optic from getter/setter or similar:
     iso       :: (s\u2192a) \u2192 (b\u2192t) \u2192 Optic
     lens      :: (s\u2192a) \u2192 (s\u2192b\u2192t) \u2192 Optic
     prism     :: (b\u2192t) \u2192 (s\u2192Either t a) \u2192 Optic
     grate     :: (((s\u2192a)\u2192b)\u2192t) \u2192 Optic
     traversal :: wander-fn \u2192 Optic

   Instances defined in this file:
     Wander protocol + instances for Function, Forget, Star.

   Convenience optics:
     _1, _2               \u2014 Lens into pair/MapEntry
     _Just, _Left, _Right \u2014 Prism into Maybe/Either
     ix                   \u2014 AffineFold into map at key
     traversed            \u2014 Traversal for any Traversable"
  (:refer-clojure :exclude [set])
  (:require [hyperfiddle.ct.profunctor :as p :refer [Profunctor dimap lmap rmap]]
            [hyperfiddle.ct.profunctor.strong :refer [Strong first' second']]
            [hyperfiddle.ct.profunctor.choice :refer [Choice left' right']]
            [hyperfiddle.ct.profunctor.closed :refer [Closed closed]]
            [hyperfiddle.ct.profunctor.forget :refer [forget runForget ->Forget]]
            [hyperfiddle.ct.profunctor.star :refer [star runStar star-id ->Star]]
            [hyperfiddle.ct.profunctor.tagged :refer [tagged unTagged ->Tagged]]
            [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.applicative :as ap :refer [Applicative pure liftA2]]
            [hyperfiddle.ct.identity :refer [->Identity runIdentity]]
            [hyperfiddle.ct.const :refer [->Const getConst]]
            [hyperfiddle.ct.maybe :refer [just nothing just? nothing? from-just]]
            [hyperfiddle.ct.either :refer [left right left? right? from-left from-right either]]
            [hyperfiddle.ct.pair :refer [pair fst snd swap]]
            [hyperfiddle.ct.monoid :as monoid :refer [mempty]]
            [hyperfiddle.ct.semigroup :refer [<>]]
            [hyperfiddle.ct.traversable :refer [traverse sequenceA]]
            [hyperfiddle.ct.function :refer [id const]]
            [hyperfiddle.ct.clojure-helpers :refer [curry]]
            [hyperfiddle.rcf :refer [tests]])
  (:import (hyperfiddle.ct.identity Identity)
           (hyperfiddle.ct.const Const)
           (hyperfiddle.ct.maybe Just Nothing)
           (hyperfiddle.ct.either Right Left)
           (hyperfiddle.ct.profunctor.forget Forget)
           (hyperfiddle.ct.profunctor.star Star)
           (hyperfiddle.ct.profunctor.tagged Tagged)))

(defn iso
  "iso :: (s -> a) -> (b -> t) -> Optic Profunctor s t a b
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Iso.html#v:iso
   Construct an Iso from a pair of conversion functions.
   An Iso witnesses that s and a are isomorphic (with t and b for the update side).

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [s->a...] [s->a b->t])
   :curried true}
  ([s->a b->t]
   ;; `dimap` with only these two conversions needs nothing beyond Profunctor, so the Iso works
   ;; with every witness used here.
   (dimap s->a b->t))
  ([s->a]
   (fn [b->t] (iso s->a b->t))))

(defn lens
  "lens :: (s -> a) -> (s -> b -> t) -> Optic Strong s t a b
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Lens.html#v:lens
   Construct a Lens from a getter and a setter.
   Focuses on exactly one `a` inside `s`.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [getter...] [getter setter])
   :curried true}
  ([getter setter]
   (fn [pab]
     (dimap
       ;; The whole `s` travels in the second slot, untouched by `first'`, so the setter can
       ;; rebuild from it. For example, `over _1 inc` on (pair 1 2) builds (pair 1 (pair 1 2)),
       ;; turns it into (pair 2 (pair 1 2)), then calls the setter with (pair 1 2) and 2.
       (fn [s] (pair (getter s) s))
       ;; The pair holds the new focus first and the original `s` second, so the setter is called
       ;; with `s` first and `b` second. This is the order `_1`, `_2` and `ix` expect.
       (fn [p] (setter (snd p) (fst p)))
       (first' pab))))
  ([getter]
   (fn [setter] (lens getter setter))))

(defn prism
  "prism :: (b -> t) -> (s -> Either t a) -> Optic Choice s t a b
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Prism.html#v:prism
   Construct a Prism from an injector and a matcher.
   Focuses on 0 or 1 `a` inside `s` — misses return t directly.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [b->t...] [b->t s->eta])
   :curried true}
  ([b->t s->eta]
   (fn [pab]
     (dimap
       s->eta
       ;; A Left from the matcher skips `pab` and is returned as the final `t` unchanged. So `over
       ;; _Just inc nothing` gives `nothing`, and `(just 1)` gives `(just 2)` through the injector.
       (fn [etb] (if (left? etb) (from-left nil etb) (b->t (from-right nil etb))))
       ;; `right'` runs `pab` only on the Right branch, and this is where the Choice constraint
       ;; comes from.
       (right' pab))))
  ([b->t]
   (fn [s->eta] (prism b->t s->eta))))

(defn grate
  "grate :: (((s -> a) -> b) -> t) -> Optic Closed s t a b
   https://hackage.haskell.org/package/profunctor-optics/docs/Data-Profunctor-Optic-Grate.html
   Construct a Grate from a 'cotraversal' function.
   The argument receives a callback `(s -> a)` that extracts a from s,
   and must produce b; the outer function reassembles t from b."
  [sabt]
  (fn [pab]
    (dimap
      ;; Each `s` becomes a function that waits for an extractor. `closed` lifts `pab` to work on
      ;; such functions, and `sabt` reassembles `t` from the result.
      (fn [s] (fn [k] (k s)))
      sabt
      (closed pab))))

(defn affine
  "affine :: (s -> Either t a) -> (s -> b -> t) -> Optic (Strong, Choice) s t a b
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Type.html
   Construct an AffineTraversal from a matcher and a setter.
   Focuses on 0 or 1 `a` inside `s`.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [s->eta...] [s->eta setter])
   :curried true}
  ([s->eta setter]
   (fn [pab]
     (dimap
       ;; The matcher's outcome is reshaped so that a miss stays a Left holding the finished `t`. A
       ;; hit carries the focus paired with the original `s` for the later setter call.
       (fn [s]
         (let [eta (s->eta s)]
           (if (left? eta)
             (left (from-left nil eta))
             (right (pair (from-right nil eta) s)))))
       (fn [etp]
         (if (left? etp)
           (from-left nil etp)
           (let [p (from-right nil etp)]
             (setter (snd p) (fst p)))))
       ;; `first'` acts on the focus inside the pair and `right'` leaves misses alone, so the optic
       ;; needs both Strong and Choice.
       (right' (first' pab)))))
  ([s->eta]
   (fn [setter] (affine s->eta setter))))

(defn getter
  {:curried true}
  [s->a]
  (fn [pab]
    ;; `rmap (const ())` throws away whatever `pab` would output. The result can only read, and the
    ;; Forget used by `view` ignores output mapping. For example, `(view (getter :x) {:x 1})` gives
    ;; 1.
    (dimap s->a id (rmap (const ()) pab))))

(defprotocol Wander
  "https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Traversing.html#t:Traversing
   Profunctors that support traversal — effectful mapping over all elements.

   wander takes a van Laarhoven traversal function and a profunctor, and
   produces a profunctor that operates on all elements of the structure."
  ;; Dispatch is on the profunctor. That is why it comes first here even though `wander` takes the
  ;; traversal function first.
  (-wander [pab traverse-fn]
    "wander :: Wander p => (forall f. Applicative f => (a -> f b) -> s -> f t) -> p a b -> p s t"))

(defn wander
  "wander :: Wander p => (forall f. Applicative f => (a -> f b) -> s -> f t) -> p a b -> p s t
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Traversing.html#v:wander
   Lift a van Laarhoven traversal into a profunctor optic.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [traverse-fn...] [traverse-fn pab])
   :curried true}
  ;; The arguments are swapped so the protocol can dispatch on `pab`. The one-argument arity leaves
  ;; an optic that waits for a profunctor.
  ([traverse-fn pab] (-wander pab traverse-fn))
  ([traverse-fn]
   (fn [pab] (wander traverse-fn pab))))

(extend-type #?(:clj clojure.lang.Fn :cljs function)
  Wander
  ;; For the plain function profunctor, `f` is run under the Identity applicative. The traversal
  ;; function's `pure` and `liftA2` calls then produce Identity values, which are unwrapped at the
  ;; end.
  (-wander [f traverse-fn]
    (fn [s]
      ; f :: a -> b
      ; traverse-fn :: (a -> f b) -> s -> f t, run in the Identity applicative
      (binding [ap/*context* (ap/infer-applicative-context Identity)
                ap/*context-value* Identity]
        (runIdentity
          (traverse-fn (comp ->Identity f)
                       s))))))

(extend-type Forget
  Wander
  (-wander [pab traverse-fn]
    ;; Each focus is wrapped in Const, so the traversal keeps the reads and drops the rebuilt
    ;; structure. Combining those reads uses whatever monoid context the caller bound, which is
    ;; `[]` in `toListOf` and `nothing` in `preview`.
    (->Forget
      (fn [s]
        ; Const applicative accumulates the focused values
        (binding [ap/*context* (ap/infer-applicative-context Const)
                  ap/*context-value* Const]
          (getConst
            (traverse-fn (comp ->Const (.-run pab))
                         s)))))))

(extend-type Star
  Wander
  (-wander [pab traverse-fn]
    ;; No applicative context is bound here. The Star's own run function decides the effect, and
    ;; `over` supplies the Identity context around it.
    (->Star (fn [s]
              (traverse-fn (.-run pab) s)))))

(defn traversal
  "traversal :: (forall f. Applicative f => (a -> f b) -> s -> f t) -> Optic Wander s t a b
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Traversal.html
   Construct a Traversal from a van Laarhoven traversal function."
  [traverse-fn]
  (fn [pab]
    ;; The result is a plain function over profunctors, so it composes with lenses and prisms
    ;; through `comp`. Only profunctors that extend Wander can run it.
    (wander traverse-fn pab)))

(declare _field1 _field2)

(defn- resolve-optic
  "Resolve an optic against a subject. If the optic is already a function
   (pre-built lens), return it as-is. If it's a Field1/Field2 dispatch value,
   call it on s to get the type-preserving lens for s's type."
  [optic s]
  ;; `_field1`, `_field2` and any value that `fn?` rejects are called with `s`, and whatever that
  ;; returns is used as the optic. Ordinary optic functions pass through as they are.
  (if (and (fn? optic) (not (#{_field1 _field2} optic))) optic (optic s)))

(defn view
  "view :: Optic Forget s t a b -> s -> a
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Getter.html#v:view
   Extract the focused value through a Lens, Getter, or Iso.
   Uses Forget a as the witness profunctor.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [optic...] [optic s])
   :curried true}
  ([optic s]
   (let [optic (resolve-optic optic s)]
     ;; Forget of `id` returns the focus itself. A Lens, Getter or Iso yields exactly one value
     ;; this way.
     (runForget (optic (forget id)) s)))
  ([optic]
   (fn [s] (view optic s))))

(defn preview
  "preview :: Optic Forget s t a b -> s -> Maybe a
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Fold.html#v:preview
   Extract the focused value through a Prism or AffineTraversal.
   Returns Just a on match, Nothing on miss.
   Uses Forget (Maybe a) as the witness.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [optic...] [optic s])
   :curried true}
  ([optic s]
   (let [optic (resolve-optic optic s)]
     ;; With a Choice or traversal optic, a miss or an empty structure still has to produce a
     ;; result through Forget. That result comes from this bound monoid, so a miss gives `nothing`.
     (binding [monoid/*context* (monoid/infer-monoidal-context nothing)
               monoid/*context-value* nothing]
       ;; `just` wraps each matched focus. So `(preview _Just (just 3))` gives `(just 3)`, and
       ;; `(preview (ix :b) {:a 1})` gives `nothing`.
       (runForget (optic (forget just)) s))))
  ([optic]
   (fn [s] (preview optic s))))

(defn over
  "over :: Optic Star s t a b -> (a -> b) -> s -> t
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Setter.html#v:over
   Modify the focused value(s) by applying a function.
   Uses Star Identity as the witness profunctor.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [optic...] ^{:curried true} [optic f...] [optic f s])
   :curried true}
  ([optic f s]
   (let [optic (resolve-optic optic s)]
     ;; Binding Identity here makes `pure` and `liftA2` inside traversals build Identity values.
     ;; `runIdentity` can then unwrap the Star's result.
     (binding [ap/*context* (ap/infer-applicative-context Identity)
               ap/*context-value* Identity]
       ;; The Star's result must be an Identity for `runIdentity` to unwrap it. For example, `(over
       ;; traversed inc [1 2])` gives `[2 3]` as built by `traverse`.
       (runIdentity (runStar (optic (star-id f)) s)))))
  ([optic f]
   (fn [s] (over optic f s)))
  ([optic]
   ;; Both partial forms are returned, so `(over l)` can take `f` and `s` together or one at a
   ;; time.
   (fn
     ([f s] (over optic f s))
     ([f] (over optic f)))))

(defn set
  "set :: Optic Star s t a b -> b -> s -> t
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Setter.html#v:set
   Replace the focused value(s) with a constant.
   set l b = over l (const b).

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [optic...] ^{:curried true} [optic b...] [optic b s])
   :curried true}
  ([optic b s]
   ;; The replacement is an `over` with the old focus ignored. For example, `(set _1 9 (pair 1 2))`
   ;; gives (pair 9 2).
   (over optic (const b) s))
  ([optic b]
   (fn [s] (set optic b s)))
  ([optic]
   (fn
     ([b s] (set optic b s))
     ([b] (set optic b)))))

(defn review
  "review :: Optic Tagged s t a b -> b -> t
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Review.html#v:review
   Inject a value back through a Prism (reverse direction).
   Uses Tagged as the witness profunctor.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [optic...] [optic b])
   :curried true}
  ([optic b]
   ;; Tagged carries `b` and ignores the input side. Through a prism, `right'` puts it on the Right
   ;; branch and the injector builds `t`, so `(review _Just 5)` gives `(just 5)`.
   (unTagged (optic (tagged b))))
  ([optic]
   (fn [b] (review optic b))))

(defn toListOf
  "toListOf :: Optic Forget s t a b -> s -> [a]
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Fold.html#v:toListOf
   Collect all focused values into a vector.
   Uses Forget [a] as the witness with vector monoid.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [optic...] [optic s])
   :curried true}
  ([optic s]
   (let [optic (resolve-optic optic s)]
     ;; The empty vector's monoid joins the one-element vectors built by `vector`. A traversal over
     ;; `[1 2 3]` therefore collects `[1 2 3]`, and an empty structure yields `[]`.
     (binding [monoid/*context* (monoid/infer-monoidal-context [])
               monoid/*context-value* []]
       (runForget (optic (forget vector)) s))))
  ([optic]
   (fn [s] (toListOf optic s))))

(defn has
  "has :: Optic Forget s t a b -> s -> Bool
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Fold.html#v:has
   Test whether the optic matches (has at least one focus).

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [optic...] [optic s])
   :curried true}
  ([optic s]
   ;; Every focus is collected before testing, so this costs a full `toListOf`. An empty vector
   ;; means no focus.
   (boolean (seq (toListOf optic s))))
  ([optic]
   (fn [s] (has optic s))))

;; The extend-type bodies below refer to `_1` and `_2` before their `def`s, so the vars must
;; already exist.
(declare _1 _2)

(defprotocol Field1
  (-_1 [s]
    "Return a type-preserving Lens into the first component.
   Haskell: class Field1 s t a b | s -> a, t -> b where _1 :: Lens s t a b"))

(defprotocol Field2
  (-_2 [s]
    "Return a type-preserving Lens into the second component.
   Haskell: class Field2 s t a b | s -> a, t -> b where _2 :: Lens s t a b"))

#?(:clj (extend-type clojure.lang.AMapEntry
          Field1 (-_1 [o] _1)
          Field2 (-_2 [o] _2))
   :cljs (extend-type cljs.core/MapEntry
           Field1 (-_1 [o] _1)
           Field2 (-_2 [o] _2)))

#?(:clj (extend-type clojure.lang.TaggedLiteral
          Field1 (-_1 [o] _1)
          Field2 (-_2 [o] _2))
   :cljs (extend-type cljs.core/TaggedLiteral
           Field1 (-_1 [o] _1)
           Field2 (-_2 [o] _2)))

(def ^{:doc "Lens into the first component of a pair/MapEntry.
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Tuple.html#v:_1
   _1 :: Lens (a, c) (b, c) a b
   WHY fixed lens (not Field1 dispatch): simpler for teaching and common use.
   Returns a generic pair on set. For type-preserving access, use _field1."}
  _1 (lens fst (fn [p b] (pair b (snd p)))))

(def ^{:doc "Lens into the second component of a pair/MapEntry.
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Tuple.html#v:_2
   _2 :: Lens (c, a) (c, b) a b
   WHY fixed lens (not Field1 dispatch): simpler for teaching and common use.
   Returns a generic pair on set. For type-preserving access, use _field2."}
  _2 (lens snd (fn [p b] (pair (fst p) b))))

(defn _field1
  "Type-preserving lens into the first component. Dispatches via Field1 protocol.
   Unlike _1 (which always returns a generic pair), _field1 reconstructs the
   same type as the input: (_field1 queryT) returns a QueryT-preserving lens.
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Tuple.html#v:_1
   _field1 :: Field1 s t a b => s -> Lens s t a b"
  [s] (-_1 s))

(defn _field2
  "Type-preserving lens into the second component. Dispatches via Field2 protocol.
   Unlike _2 (which always returns a generic pair), _field2 reconstructs the
   same type as the input: (_field2 queryT) returns a QueryT-preserving lens.
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Tuple.html#v:_2
   _field2 :: Field2 s t a b => s -> Lens s t a b"
  [s] (-_2 s))

(def ^{:doc "Prism into the Just case of a Maybe.
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Prism.html#v:_Just
   _Just :: Prism (Maybe a) (Maybe b) a b"} _Just
  (prism just
    ;; A miss returns the original `nothing` as `t`, so modifying through `_Just` leaves it
    ;; untouched.
    (fn [ma] (if (just? ma) (right (from-just ma)) (left nothing)))))

(def ^{:doc "Prism into the Nothing case of a Maybe.
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Prism.html#v:_Nothing
   _Nothing :: Prism (Maybe a) (Maybe a) () ()"} _Nothing
  ;; The injector ignores its argument, so `review _Nothing` always yields `nothing`. On a match
  ;; the focus is `nil`.
  (prism (const nothing)
    (fn [ma] (if (nothing? ma) (right nil) (left ma)))))

(def ^{:doc "Prism into the Left case of an Either.
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Prism.html#v:_Left
   _Left :: Prism (Either a c) (Either b c) a b"} _Left
  (prism left
    ;; A Right value fails the match and is returned whole. For example, `(over _Left inc (right
    ;; 1))` gives `(right 1)`.
    (fn [eac] (if (left? eac) (right (from-left nil eac)) (left eac)))))

(def ^{:doc "Prism into the Right case of an Either.
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Prism.html#v:_Right
   _Right :: Prism (Either c a) (Either c b) a b"} _Right
  (prism right
    ;; A Left value fails the match and is returned whole. Only a Right has its payload focused and
    ;; rewrapped with `right`.
    (fn [eca] (if (right? eca) (right (from-right nil eca)) (left eca)))))

(defn ix
  {:curried true}
  [k]
  (affine
    ;; `contains?` decides the match, so a key bound to `nil` still counts as a focus. For example,
    ;; `(over (ix :a) inc {:a 1})` gives `{:a 2}`, while a missing key leaves the map as it is.
    (fn [m] (if (contains? m k) (right (get m k)) (left m)))
    ;; The setter only runs on a hit. The key is never added to a map that lacked it.
    (fn [m v] (assoc m k v))))

(def ^{:doc "traversed :: Traversable t => Traversal (t a) (t b) a b
   https://hackage.haskell.org/package/lens/docs/Control-Lens-Traversal.html#v:traversed
   The canonical traversal for any Traversable structure.
   Traverses each element."}
  traversed (traversal traverse))
