;; Const: a functor that carries a value of its own and ignores the mapped one. As an applicative
;; it accumulates its values with <>, which is how folds over a traversal collect their foci.
(ns hyperfiddle.ct.const
  "Const — https://hackage.haskell.org/package/base/docs/Data-Functor-Const.html"
  (:require [hyperfiddle.ct.functor :refer [Functor]]
            [hyperfiddle.ct.applicative :as ap :refer [Applicative]]
            [hyperfiddle.ct.semigroup :refer [<>]]
            [hyperfiddle.ct.monoid :refer [mempty]]))

(deftype Const [a]
  Object
  (toString [_] (str "#" `Const [a]))
  (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash `Const) (hash a)))
  (equals [_ other] (and (instance? Const other) (= a (.-a ^Const other))))
  Functor
  (-fmap [this _f] this)
  Applicative
  (-fapply [_ other] (Const. (<> a (.-a ^Const other)))))

#?(:clj (defmethod print-method Const [v ^java.io.Writer w] (.write w (.toString ^Const v))))

;; pure holds the identity of the monoid bound in monoid/*context*.
(defmethod ap/-pure Const [_] (Const. (mempty)))

(defn getConst ":: Const a b -> a" [^Const c] (.-a c))
