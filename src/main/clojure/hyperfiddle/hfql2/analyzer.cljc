;; Strips a single quote layer from a form: (quote x) becomes x.
(ns hyperfiddle.hfql2.analyzer)

(defn unquote* "The form x quotes, or x itself when it is no quote form." [x]
  (if (and (seq? x) (= 'quote (first x))) (second x) x))
