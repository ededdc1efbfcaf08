;; Semigroup: an associative `<>`. Vectors and seqs concatenate; keywords and strings keep the right-hand
;; value (last write wins). Maps, numbers and functions have no instance.
(ns hyperfiddle.ct.semigroup
  "Semigroup — https://hackage.haskell.org/package/base/docs/Data-Semigroup.html
   Law: (<> (<> a b) c) = (<> a (<> b c)).")

(defprotocol Semigroup
  (-<> [a b] "<> :: a -> a -> a"))

(defn <>
  "<> :: Semigroup a => a -> a -> a"
  [a b] (-<> a b))

#?(:clj
   (extend-protocol Semigroup
     clojure.lang.IPersistentVector
     (-<> [a b] (into a b))
     clojure.lang.ISeq
     (-<> [a b] (concat a b))
     clojure.lang.Keyword
     (-<> [_ b] b)
     String
     (-<> [_ b] b)))
