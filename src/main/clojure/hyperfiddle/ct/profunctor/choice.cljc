;; Choice profunctors lift through one side of an Either, passing the other side through; prisms
;; need it.
(ns hyperfiddle.ct.profunctor.choice
  "Choice — https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Choice.html"
  (:require [hyperfiddle.ct.profunctor :refer [Profunctor]]
            [hyperfiddle.ct.either :refer [left right left? from-left from-right]]))

(defprotocol Choice
  (-left' [pab] "left' :: p a b -> p (Either a c) (Either b c)")
  (-right' [pab] "right' :: p a b -> p (Either c a) (Either c b)"))

(defn left' [pab] (-left' pab))
(defn right' [pab] (-right' pab))

(extend-type #?(:clj clojure.lang.Fn :cljs function)
  Choice
  (-left' [f] (fn [e] (if (left? e) (left (f (from-left nil e))) e)))
  (-right' [f] (fn [e] (if (left? e) e (right (f (from-right nil e)))))))
