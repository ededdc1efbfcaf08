;; Tagged: a profunctor that ignores its input and holds only an output; `review` runs a prism
;; backwards through it.
(ns hyperfiddle.ct.profunctor.tagged
  "Tagged — https://hackage.haskell.org/package/tagged/docs/Data-Tagged.html"
  (:require [hyperfiddle.ct.profunctor :refer [Profunctor]]
            [hyperfiddle.ct.profunctor.choice :refer [Choice]]
            [hyperfiddle.ct.profunctor.closed :refer [Closed]]
            [hyperfiddle.ct.either :refer [left right]]))

(deftype Tagged [b]
  Object
  (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash `Tagged) (hash b)))
  (equals [_ o] (and (instance? Tagged o) (= b (.-b ^Tagged o))))
  Profunctor
  (-dimap [_ _f g] (Tagged. (g b)))
  Choice
  (-left' [_] (Tagged. (left b)))
  (-right' [_] (Tagged. (right b)))
  Closed
  (-closed [_] (Tagged. (constantly b))))

(defn tagged ":: b -> Tagged a b" [b] (->Tagged b))
(defn unTagged ":: Tagged a b -> b" [^Tagged t] (.-b t))
