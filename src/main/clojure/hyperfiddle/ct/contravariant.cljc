;; Contravariant functors map over their input: contramap f turns a consumer of a into one of b.
(ns hyperfiddle.ct.contravariant
  "Contravariant — https://hackage.haskell.org/package/base/docs/Data-Functor-Contravariant.html")

(defprotocol Contravariant
  (-contramap [fa b->a] "contramap :: (b -> a) -> f a -> f b"))

(defn contramap [b->a fa] (-contramap fa b->a))
