;; Profunctor: contravariant in its input, covariant in its output. Plain functions are the
;; canonical instance: (dimap f g h) = (comp g h f).
(ns hyperfiddle.ct.profunctor
  "Profunctor — https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor.html
   Laws: (dimap identity identity p) = p, (dimap (comp f g) (comp h i) p) = (dimap g h (dimap f i p)).")

(defprotocol Profunctor
  (-dimap [pab a'->a b->b'] "dimap :: (a' -> a) -> (b -> b') -> p a b -> p a' b'"))

(defn dimap
  "dimap :: Profunctor p => (a' -> a) -> (b -> b') -> p a b -> p a' b'

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true :arglists '(^{:curried true} [f g...] [f g pab])}
  ([f g] (fn [pab] (dimap f g pab)))
  ([f g pab] (-dimap pab f g)))

(defn lmap ":: (a' -> a) -> p a b -> p a' b" [f pab] (dimap f identity pab))
(defn rmap ":: (b -> b') -> p a b -> p a b'" [g pab] (dimap identity g pab))

(extend-type #?(:clj clojure.lang.Fn :cljs function)
  Profunctor
  (-dimap [h f g] (comp g h f)))
