;; Strong profunctors lift through a pair, leaving the other component untouched; lenses need it.
(ns hyperfiddle.ct.profunctor.strong
  "Strong — https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Strong.html"
  (:require [hyperfiddle.ct.profunctor :refer [Profunctor]]
            [hyperfiddle.ct.pair :refer [pair fst snd]]))

(defprotocol Strong
  (-first' [pab] "first' :: p a b -> p (a, c) (b, c)")
  (-second' [pab] "second' :: p a b -> p (c, a) (c, b)"))

(defn first' [pab] (-first' pab))
(defn second' [pab] (-second' pab))

(extend-type #?(:clj clojure.lang.Fn :cljs function)
  Strong
  (-first' [f] (fn [p] (pair (f (fst p)) (snd p))))
  (-second' [f] (fn [p] (pair (fst p) (f (snd p))))))
