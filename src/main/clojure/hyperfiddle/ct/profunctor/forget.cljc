;; Wraps a single extraction function `a -> r` so that optic code can treat it as a profunctor
;; whose output side is never used. Every instance builds a new Forget by composing onto or around
;; the wrapped `run`; nothing ever maps the result type. Choice and Monoid fall back to a
;; zero-argument `(mempty)` evaluated only when the wrapped function runs, so a monoid context must
;; be in effect at that point. `forget` builds values and `runForget` applies them.
(ns ^{:doc "Forget \u2014 the extraction profunctor, discarding the output type.
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Types.html#t:Forget

   In Haskell: newtype Forget r a b = Forget { runForget :: a -> r }

   Forget r a b wraps a function `a -> r` and completely ignores `b`.
   The `b` parameter is phantom \u2014 it carries no data. This makes Forget
   both a Profunctor (contra in a, co in b) and Contravariant in b.

   \u2500\u2500 Why Forget exists \u2500\u2500
   Forget is the witness profunctor for read-only optic operations:
     view    :: uses Forget a     \u2014 extract the single focused value
     preview :: uses Forget (Maybe a) \u2014 extract at-most-one focused value
     toListOf :: uses Forget [a]  \u2014 collect all focused values into a list

   The key insight: when you instantiate an optic `p a b -> p s t` with
   `p = Forget r`, the `b -> b'` mapping in dimap is discarded (b is phantom).
   Only the `a' -> a` mapping (contravariant, input side) survives. This is
   exactly what 'reading' means \u2014 you observe the focused value(s) but
   don't modify anything.

   \u2500\u2500 Phantom b explained \u2500\u2500
   Forget r a b = (a -> r). The type `b` appears nowhere in the runtime
   representation. This means:
   - Profunctor's rmap (which maps b) is a no-op
   - Contravariant's contramap (which maps b) is a no-op
   - The `phantom` function (from Contravariant) witnesses this

   \u2500\u2500 Monoid requirement for Choice \u2500\u2500
   Forget's Choice instance (for Prism/preview) needs a fallback when the
   focus misses: `left' (Forget k) = Forget (either k (const mempty))`.
   The `mempty` requires `r` to be a Monoid. The optic eliminators
   (`preview`, `toListOf`) bind `monoid/*context*` to provide this.

   Instances in this file:
     Profunctor, Strong, Choice, Contravariant (in b), Semigroup, Monoid.

   NOT implemented:
     Closed \u2014 impossible. Forget r (x -> a) (x -> b) = ((x -> a) -> r) requires
     choosing an x to apply the function to, which can't be done generically.
     This is why you can't `view` through a Grate."}
  hyperfiddle.ct.profunctor.forget
  (:require [hyperfiddle.ct.profunctor :refer [Profunctor]]
            [hyperfiddle.ct.profunctor.strong :refer [Strong first' second']]
            [hyperfiddle.ct.profunctor.choice :refer [Choice left' right']]
            [hyperfiddle.ct.contravariant :refer [Contravariant]]
            [hyperfiddle.ct.either :refer [left right left? right? from-left from-right]]
            [hyperfiddle.ct.semigroup :refer [Semigroup <>]]
            [hyperfiddle.ct.monoid :as monoid :refer [mempty]]
            [hyperfiddle.ct.pair :refer [pair fst snd]]
            [hyperfiddle.ct.function :refer [id const]]
            [hyperfiddle.ct.clojure-helpers :refer [curry]]
            [hyperfiddle.rcf :refer [tests]]))

;; `run` is the only field; it receives the focused input and returns the extracted `r`.
(deftype Forget [run]

  #?@(:clj
      [Object
       (toString [_] (str "#" 'hyperfiddle.ct.profunctor.forget/Forget "[fn]"))
       ; equality is by identity of the wrapped function
       (hashCode [_] (System/identityHashCode run))
       ;; A Forget equals another only when both hold the very same function object, so two
       ;; separately written but identical lambdas compare unequal. `hashCode` uses the identity
       ;; hash to stay consistent with this.
       (equals [_ other]
         (and (instance? Forget other)
              (identical? run (.run ^Forget other))))])

  Semigroup
  ;; Both extractors run on the same input and their results are joined with `r`'s own `<>`, so `r`
  ;; must itself be a Semigroup.
  (-<> [_ other]
    (Forget. (fn [a]
               (<> (run a)
                   ((.run ^Forget other) a)))))

  Profunctor
  ;; Only the input mapping is kept, by pre-composing it with `run`. For example, dimap with `inc`
  ;; over `(forget str)`, run on 1, gives "2".
  (-dimap [_ f _g]
    (Forget. (comp run f)))

  ; b is phantom, so contramap is a no-op
  Contravariant
  (-contramap [this _f] this)

  Strong
  ;; On a pair, `first'` reads only the first component and `second'` reads only the second; the
  ;; other component is dropped.
  (-first'  [_] (Forget. (comp run fst)))
  (-second' [_] (Forget. (comp run snd)))

  Choice
  ;; A miss yields `(mempty)` rather than nil, so results can still be combined. The nil passed to
  ;; `from-left` is only a default and is not reached, because `left?` has already been checked.
  (-left'  [_] (Forget. (fn [eac] (if (left? eac)
                                    (run (from-left nil eac))
                                    (mempty)))))
  (-right' [_] (Forget. (fn [eca] (if (right? eca)
                                    (run (from-right nil eca))
                                    (mempty))))))

#?(:clj
   ;; Printing goes through `toString`, so every Forget prints the same "[fn]" marker.
   (defmethod print-method Forget [v ^java.io.Writer w]
     (.write w (.toString ^Forget v))))

;; The identity Forget ignores its input and defers to the ambient `(mempty)` when it is run.
(defmethod monoid/-mempty Forget []
  (Forget. (fn [_]
             (mempty))))

(defn forget
  "forget :: (a -> r) -> Forget r a b
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Types.html#t:Forget
   Wrap an extraction function into a Forget profunctor."
  [a->r] (->Forget a->r))

;; The two-argument arity reads the `run` field directly, so `f` must be a Forget.
(defn ^{:curried true} runForget
  "runForget :: Forget r a b -> a -> r
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Types.html#t:Forget
   Apply the wrapped extraction function to a value.

  Curried \u2013 arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [f ...] [f a])}
  ([f]   (fn runForget_partial_1of2 [a] (runForget f a)))
  ([f a] ((.run ^Forget f) a)))

;; Running `inc` on 0 gives 1.
(tests
  (runForget (forget inc) 0) := 1)
