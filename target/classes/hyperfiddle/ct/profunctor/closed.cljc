;; Closed profunctors lift through functions from a fixed input; grates need it.
(ns hyperfiddle.ct.profunctor.closed
  "Closed — https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Closed.html"
  (:require [hyperfiddle.ct.profunctor :refer [Profunctor]]))

(defprotocol Closed
  (-closed [pab] "closed :: p a b -> p (x -> a) (x -> b)"))

(defn closed [pab] (-closed pab))

(extend-type #?(:clj clojure.lang.Fn :cljs function)
  Closed
  (-closed [f] (fn [x->a] (comp f x->a))))
