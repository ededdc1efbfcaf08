;; Bifunctor: a structure with two type parameters mapped independently by `bimap`; `first` and
;; `second` map one side. Pairs (map entries) are bifunctors over key and value.
(ns hyperfiddle.ct.bifunctor
  "Bifunctor — https://hackage.haskell.org/package/base/docs/Data-Bifunctor.html
   Laws: (bimap identity identity p) = p,
         (bimap (comp f g) (comp h i) p) = (bimap f h (bimap g i p))."
  (:refer-clojure :exclude [first second]))

(defprotocol Bifunctor
  (-bimap [fab f g] "bimap :: (a -> b) -> (c -> d) -> p a c -> p b d"))

(defn bimap
  "bimap :: Bifunctor p => (a -> b) -> (c -> d) -> p a c -> p b d"
  [f g fab] (-bimap fab f g))

(defn first "first :: (a -> b) -> p a c -> p b c" [f fab] (bimap f identity fab))
(defn second "second :: (c -> d) -> p a c -> p a d" [g fab] (bimap identity g fab))

#?(:clj
   (extend-protocol Bifunctor
     clojure.lang.AMapEntry
     (-bimap [p f g] (clojure.lang.MapEntry/create (f (key p)) (g (val p))))))
