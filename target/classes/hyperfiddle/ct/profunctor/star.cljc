;; Defines Star, a wrapper around a function that returns a functor value, and gives it the
;; Functor, Choice, Strong and Profunctor instances that optics are run against. Each instance
;; returns a new Star whose function reshapes the input, calls the wrapped run, then rebuilds the
;; result inside the functor with fmap. The Choice pass-through branches instead build their result
;; with pure, which depends on the applicative context the caller binds. star and runStar build and
;; apply a Star, and star-id adapts a plain function by wrapping each result in Identity.
(ns ^{:doc "Star \u2014 the Kleisli arrow profunctor for effectful modification.
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Types.html#t:Star

   In Haskell: newtype Star f a b = Star { runStar :: a -> f b }

   Star f a b wraps a function `a -> f b` where `f` is a Functor. This is
   the Kleisli arrow for functor `f`, viewed as a profunctor.

   \u2500\u2500 Why Star exists \u2500\u2500
   Star is the witness profunctor for modification optic operations:
     over :: uses Star Identity  \u2014 pure modification (a -> b) lifted into a -> Identity b
     set  :: uses Star Identity  \u2014 replace focused value (const b lifted)
   For traversals, Star f with Applicative f enables effectful traversal.

   \u2500\u2500 How it works \u2500\u2500
   When you instantiate an optic `p a b -> p s t` with `p = Star f`:
   - dimap f g (Star k) = Star (fmap g . k . f) \u2014 pre-compose input, post-compose output under f
   - first' (Star k) = Star (fn (a,c) -> fmap (fn b -> (b,c)) (k a)) \u2014 modify first, carry second
   - left' (Star k) = Star (fn eac -> case eac of Left a -> fmap Left (k a) | Right c -> pure (Right c))

   The `pure` in the Choice instance is why Star's Choice requires Applicative f:
   the passthrough branch (Right) needs to inject the unchanged value into f.

   \u2500\u2500 Context requirement \u2500\u2500
   Star's Choice instance calls `pure` which dispatches on `ap/*context*`.
   The optic eliminators (`over`, `set`) bind the context to Identity.

   Instances in this file:
     Profunctor, Strong, Choice, Functor (in b).

   NOT implemented:
     Closed \u2014 Star f is not Closed in general. closed (Star k) = Star (fn g -> ???)
     would need to produce f (x -> b) from (x -> a), which requires
     Distributive f (to push x under f). We don't have Distributive yet."}
  hyperfiddle.ct.profunctor.star
  (:require [hyperfiddle.ct.profunctor :refer [Profunctor]]
            [hyperfiddle.ct.profunctor.strong :refer [Strong first' second']]
            [hyperfiddle.ct.profunctor.choice :refer [Choice left' right']]
            [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.applicative :as ap :refer [pure]]
            [hyperfiddle.ct.either :refer [left right left? from-left from-right]]
            [hyperfiddle.ct.pair :refer [pair fst snd]]
            [hyperfiddle.ct.identity :refer [->Identity runIdentity]]
            [hyperfiddle.ct.function :refer [id]]
            [hyperfiddle.ct.clojure-helpers :refer [curry]]
            [hyperfiddle.rcf :refer [tests]])
  (:import [hyperfiddle.ct.identity Identity]))

;; run is the only field, and every instance below closes over it rather than mutating it, so each
;; method yields a fresh Star.
(deftype Star [run]  ; run :: a -> f b
  Object
  (toString [this]
    (str "#" 'hyperfiddle.ct.profunctor.star/Star "[fn]"))
  #?@(:clj
      [(hashCode [_]
         ; identity of the wrapped function
         (System/identityHashCode run))
       ;; Equality is reference identity of run, matching the identityHashCode above: two Stars
       ;; built from separately created but equivalent functions are never equal.
       (equals [_ other]
         (and (instance? Star other)
              (identical? run (.-run ^Star other))))])

  Functor
  ;; Only the output side changes. The input reaches run untouched, and g is applied inside
  ;; whatever functor run returns.
  (-fmap [Fb g]  ; (Star f a b) -> Functor (Star f a _)
    ; fmap g :: Star f a b -> Star f a c   where g :: b -> c
    ; Star (fn a -> fmap g (run a)) :: Star f a c
    (Star. (fn [a] (fmap g (run a)))))

  Choice
  (-right' [Pab]  ; -right' :: Star f a b -> Star f (Either c a) (Either c b)
    (Star. (fn [eca]
             ;; The branch choice is the Either tag. from-left and from-right get nil as a default,
             ;; which is never used because the tag was checked first.
             (if (left? eca)
               ;; Unlike the other branch, this functor comes from the dynamic applicative context,
               ;; not from run. The two branches therefore agree only when that context matches the
               ;; functor run returns.
               (pure (left (from-left nil eca)))  ; inject unchanged Left into f
               (fmap right (run (from-right nil eca)))))))  ; run f, wrap result in Right

  (-left' [Pab]  ; -left' :: Star f a b -> Star f (Either a c) (Either b c)
    (Star. (fn [eac]
             (if (left? eac)
               (fmap left (run (from-left nil eac)))  ; run f, wrap result in Left
               (pure (right (from-right nil eac)))))))  ; inject unchanged Right into f

  Strong
  ;; Mirror of -first': the first component is carried through unchanged and only the second is fed
  ;; to run.
  (-second' [Pab]  ; second' :: Star f a b -> Star f (c,a) (c,b)
    (Star. (fn [p]
             (let [c (fst p)
                   a (snd p)]
               (fmap (fn [b] (pair c b)) (run a))))))  ; run f on a, pair result with c

  (-first' [Pab]  ; first' :: Star f a b -> Star f (a,c) (b,c)
    (Star. (fn [p]
             (let [a (fst p)
                   c (snd p)]
               (fmap (fn [b] (pair b c)) (run a))))))  ; run f on a, pair result with c

  Profunctor
  ;; Order is f, then run, then fmap g. With f = inc, g = str and run returning (->Identity (* 2
  ;; x)), input 3 becomes 4, then Identity 8, then Identity "8".
  (-dimap [P f g]  ; dimap :: Star f a' b' -> Star f a b  ;; contravariant in A, covariant in B
    ; f :: a -> a'
    ; a -> a' -> fa' :: fa' -> fa
    ; fa' -> fa -> fmap g fa -> fb :: Star f a b
    (Star. (fn [a] (fmap g (run (f a))))))

  ;; Closed — Star f is NOT Closed in general.
  ;; closed (Star k) = Star (fn g -> ???) would need to produce f (x -> b) from (x -> a),
  ;; which requires Distributive f (to push x under f). We don't have Distributive yet.
  )

(defn star
  "star :: (a -> f b) -> Star f a b
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Types.html#t:Star
   Wrap a Kleisli arrow into a Star profunctor."
  [a->fb] (->Star a->fb))

(defn runStar
  "runStar :: Star f a b -> a -> f b
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Types.html#t:Star
   Apply the wrapped Kleisli arrow to a value.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [s...] [s a])
   :curried true}
  ;; The one-argument form returns a closure, so a Star can be partially applied and passed where a
  ;; plain function is expected.
  ([s] (fn [a] (runStar s a)))
  ;; The hinted field access assumes s is a Star; the result is whatever functor value run
  ;; produces.
  ([s a] ((.-run ^Star s) a)))

(defn star-id
  "star-id :: (a -> b) -> Star Identity a b
   Lift a pure function into Star Identity — the profunctor used by `over` and `set`.
   star-id f = Star (Identity . f)"
  [f]
  ;; For example, (runStar (star-id inc) 1) gives an Identity holding 2, which runIdentity unwraps.
  (star (fn [a] (->Identity (f a)))))

#?(:clj (defmethod print-method Star [v ^java.io.Writer w] (.write w (.toString ^Star v))))
