;; Stand-in for dustingetz.data (a helper library not served by Maven Central or Debian): only the
;; members this project calls.
(ns dustingetz.data
  (:require [clojure.walk]))

(defn realize "x with its lazy seqs realized, at every depth." [x]
  (clojure.walk/postwalk identity x))

(defn array? "Whether x is a Java array." [x] (some-> x class .isArray))

(defn group-by-pred "[the items of coll matching pred, the others], each in coll's order." [pred coll]
  [(filter pred coll) (remove pred coll)])
