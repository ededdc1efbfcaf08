;; Stand-in for dustingetz.str (a helper library not served by Maven Central or Debian): only the
;; members this project calls.
(ns dustingetz.str
  (:require [clojure.pprint :as pprint]
            [clojure.string :as str]))

(defn includes-str? "Whether the printed x contains needle, ignoring case." [x needle]
  (str/includes? (str/lower-case (str x)) (str/lower-case (str needle))))

(defn pprint-str "x pretty-printed, with *print-length* and *print-level* from opts if given."
  [x & {:keys [print-length print-level] :or {print-length *print-length* print-level *print-level*}}]
  (binding [*print-length* print-length *print-level* print-level]
    (with-out-str (pprint/pprint x))))

(defn blank->nil [s] (when-not (str/blank? s) s))
