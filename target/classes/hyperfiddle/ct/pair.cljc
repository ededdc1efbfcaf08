;; Pair (a, b): the product type, represented as a Clojure map entry so pairs destructure as
;; [a b] and work with key/val. Functor, Bifunctor and Applicative instances live with the map
;; entry instances in functor, bifunctor and applicative.
(ns hyperfiddle.ct.pair
  "Pair — https://hackage.haskell.org/package/base/docs/Data-Tuple.html")

(defn pair ":: a -> b -> (a, b)" [a b] #?(:clj (clojure.lang.MapEntry/create a b) :cljs (MapEntry. a b nil)))
(defn fst ":: (a, b) -> a" [p] (key p))
(defn snd ":: (a, b) -> b" [p] (val p))
(defn swap ":: (a, b) -> (b, a)" [p] (pair (snd p) (fst p)))

(defn to-pair
  "Pair from any two-element sequential value, e.g. a vector read back from state; nil stays nil."
  [x] (when (some? x) (pair (nth x 0) (nth x 1))))
