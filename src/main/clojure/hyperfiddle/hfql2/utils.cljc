;; Small hfql2 helpers: a map check that covers both map kinds, and recovery of a datafied value's
;; source object.
(ns hyperfiddle.hfql2.utils
  (:require [hyperfiddle.hfql2.protocols :as p]))

(defn imap? "Whether x is a map, persistent or not." [x] (instance? #?(:clj java.util.Map :cljs IMap) x))

(defn original-object "The value x was datafied from (see hfql2.protocols/datafy), else x." [x]
  (get (meta x) ::p/obj x))
