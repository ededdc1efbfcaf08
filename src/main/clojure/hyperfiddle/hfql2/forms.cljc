;; Edits a form step built by hfql2/pullT without pulling again: reconstruct rebuilds the row and
;; each edited field as new CofreeT nodes over Identity, keeping each step's StepMeta so edges and
;; props survive.
(ns hyperfiddle.hfql2.forms
  (:require [hyperfiddle.ct.cofree :refer [->CofreeT ->CofreeF unwrap]]
            [hyperfiddle.ct.comonad :refer [extract]]
            [hyperfiddle.ct.either :refer [right from-right]]
            [hyperfiddle.ct.experiments.thunk :refer [thunk]]
            [hyperfiddle.ct.identity :refer [->Identity]]
            [hyperfiddle.hfql2 :as hfql]))

(defn- rebuild [stepT head children]
  (with-meta (->CofreeT (->Identity (->CofreeF head (vec children)))) (meta stepT)))

(defn reconstruct
  "The form step formT (a row, see hfql2/pullT) with edits, a map of field edge to value, applied:
  each edited field holds its new value, and a map value holds the edits merged in."
  [formT edits]
  (let [v (from-right nil (hfql/nav* formT))]
    (rebuild formT (if (map? v) (thunk (right (merge v edits))) (extract formT))
      (for [fieldT (unwrap formT)]
        ;; Uses find rather than get, so an edit to nil still replaces the field; an edited field
        ;; loses its children.
        (if-some [[_ x] (find edits (hfql/symbolic-edge fieldT))]
          (rebuild fieldT (thunk (right x)) [])
          fieldT)))))
