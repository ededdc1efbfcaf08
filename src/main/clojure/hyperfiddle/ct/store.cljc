;; Store s a ≅ (s -> a, s): an accessor and a position. extract reads the accessor at the position,
;; cached with run-once so repeated extracts are O(1); peek reads it at any other position.
(ns hyperfiddle.ct.store
  "Store comonad — https://hackage.haskell.org/package/comonad/docs/Control-Comonad-Store.html"
  (:refer-clojure :exclude [peek])
  (:require [hyperfiddle.ct.functor :refer [Functor]]
            [hyperfiddle.ct.comonad :refer [Comonad]]
            [hyperfiddle.ct.function :refer [run-once]]))

(declare store)

(deftype Store [f s extract-once]
  Functor
  (-fmap [_ g] (store (comp g f) s))
  Comonad
  (-extract [_] (extract-once s))
  (-duplicate [_] (store (fn [s'] (store f s')) s))
  (-extend [_ k] (store (fn [s'] (k (store f s'))) s)))

(defn store ":: (s -> a) -> s -> Store s a" [f s] (->Store f s (run-once f)))
(defn pos ":: Store s a -> s" [^Store w] (.-s w))
(defn peek ":: s -> Store s a -> a" [s ^Store w] ((.-f w) s))
