;; Traversable: `traverse` maps an effectful function over a structure and collects the effects in
;; the applicative bound to ap/*context*, rebuilding the structure inside it.
(ns hyperfiddle.ct.traversable
  "Traversable — https://hackage.haskell.org/package/base/docs/Data-Traversable.html"
  (:require [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.applicative :refer [pure liftA2]]
            [hyperfiddle.ct.clojure-helpers :refer [ensure-superclass!]]))

(defprotocol Traversable
  (-traverse [ta a->fb] "traverse :: Applicative f => (a -> f b) -> t a -> f (t b)"))
(ensure-superclass! Traversable Functor)

(defn traverse
  "traverse :: (Traversable t, Applicative f) => (a -> f b) -> t a -> f (t b)

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true :arglists '(^{:curried true} [a->fb...] [a->fb ta])}
  ([a->fb] (fn [ta] (traverse a->fb ta)))
  ([a->fb ta] (-traverse ta a->fb)))

(defn sequenceA ":: t (f a) -> f (t a)" [tfa] (traverse identity tfa))

(defn- traverse-into [init a->fb xs]
  (reduce (fn [acc a] (liftA2 conj acc (a->fb a))) (pure init) xs))

#?(:clj
   (extend-protocol Traversable
     clojure.lang.IPersistentVector
     (-traverse [ta a->fb] (traverse-into [] a->fb ta))
     clojure.lang.ISeq
     (-traverse [ta a->fb] (fmap seq (traverse-into [] a->fb ta)))
     clojure.lang.PersistentList$EmptyList
     (-traverse [ta _] (pure ta))
     clojure.lang.IPersistentMap
     (-traverse [ta a->fb]
       (reduce-kv (fn [acc k v] (liftA2 #(assoc %1 k %2) acc (a->fb v))) (pure (empty ta)) ta))))
