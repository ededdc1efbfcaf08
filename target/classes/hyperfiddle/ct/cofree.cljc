;; CofreeT f w a ≅ w (CofreeF f a (CofreeT f w a)): a tree whose nodes carry an annotation (head)
;; and children (tail, a vector here), wrapped at each level in a comonad w (Identity, Store, ...).
(ns hyperfiddle.ct.cofree
  "Cofree comonad transformer — https://hackage.haskell.org/package/free/docs/Control-Comonad-Trans-Cofree.html"
  (:require [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.comonad :refer [Comonad extract -extend]]))

(deftype CofreeF [head tail]
  Object
  (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash `CofreeF) (hash [head tail])))
  (equals [_ o] (and (instance? CofreeF o) (= head (.-head ^CofreeF o)) (= tail (.-tail ^CofreeF o))))
  Functor
  (-fmap [_ f] (CofreeF. head (fmap f tail))))

(defn headF ":: CofreeF f a b -> a" [^CofreeF cf] (.-head cf))
(defn tailF ":: CofreeF f a b -> f b" [^CofreeF cf] (.-tail cf))

(deftype CofreeT [inner _meta]
  Object
  (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash `CofreeT) (hash inner)))
  (equals [_ o] (and (instance? CofreeT o) (= inner (.-inner ^CofreeT o))))
  clojure.lang.IObj
  (withMeta [_ m] (CofreeT. inner m))
  clojure.lang.IMeta
  (meta [_] _meta)
  Functor
  (-fmap [_ f] (CofreeT. (fmap (fn [^CofreeF cf] (CofreeF. (f (.-head cf)) (fmap #(fmap f %) (.-tail cf)))) inner) _meta))
  Comonad
  (-extract [_] (headF (extract inner)))
  (-duplicate [this] (-extend this identity))
  ;; Each node's annotation becomes k applied to the subtree rooted at that node.
  (-extend [this k]
    (CofreeT. (fmap (fn [^CofreeF cf] (CofreeF. (k this) (mapv #(-extend % k) (.-tail cf)))) inner) _meta)))

(defn ->CofreeT ":: w (CofreeF f a (CofreeT f w a)) -> CofreeT f w a" [inner] (CofreeT. inner nil))
(defn runCofreeT ":: CofreeT f w a -> w (CofreeF f a (CofreeT f w a))" [^CofreeT c] (.-inner c))
(defn unwrap "unwrap :: CofreeT f w a -> f (CofreeT f w a) — the children of the focused node."
  [c] (tailF (extract (runCofreeT c))))
