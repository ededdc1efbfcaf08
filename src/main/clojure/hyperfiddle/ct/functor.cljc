;; Functor: `fmap` maps a function over the values a structure holds, keeping its shape. Instances
;; for Clojure's collections (maps over values, map entries over the value), Delay and functions
;; (composition).
(ns hyperfiddle.ct.functor
  "Functor — https://hackage.haskell.org/package/base/docs/Data-Functor.html
   Laws: (fmap identity fa) = fa, (fmap (comp f g) fa) = (fmap f (fmap g fa)).")

(defprotocol Functor
  (-fmap [fa f] "fmap :: (a -> b) -> f a -> f b"))

(defn fmap
  "fmap :: Functor f => (a -> b) -> f a -> f b

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true :arglists '(^{:curried true} [f...] [f fa])}
  ([f] (fn [fa] (fmap f fa)))
  ([f fa] (-fmap fa f)))

(defn <$
  "<$ :: a -> f b -> f a — replace every value in fa by a."
  [a fa] (fmap (constantly a) fa))

#?(:clj
   (extend-protocol Functor
     clojure.lang.IPersistentVector
     (-fmap [fa f] (with-meta (mapv f fa) (meta fa)))
     clojure.lang.AMapEntry
     (-fmap [fa f] (clojure.lang.MapEntry/create (key fa) (f (val fa))))
     clojure.lang.ISeq
     (-fmap [fa f] (map f fa))
     clojure.lang.PersistentList$EmptyList
     (-fmap [fa _f] fa)
     clojure.lang.Cons
     (-fmap [fa f] (map f fa))
     clojure.lang.PersistentQueue
     (-fmap [fa f] (into clojure.lang.PersistentQueue/EMPTY (map f) fa))
     clojure.lang.IPersistentSet
     (-fmap [fa f] (into (empty fa) (map f) fa))
     clojure.lang.IPersistentMap
     (-fmap [fa f] (reduce-kv (fn [m k v] (assoc m k (f v))) fa fa))
     clojure.lang.Delay
     (-fmap [fa f] (delay (f (force fa))))
     clojure.lang.Fn
     (-fmap [fa f] (comp f fa))))
