;; Supplies a MergeEdits replacement that folds field edits into a FormT rather than a flat map,
;; returning a combined token plus a thunk yielding the merged form.
(ns ^{:doc "FormT-native form support \u2014 extends forms5 for HFQL's query/form duality.

   forms5 manages flat {key \u2192 value} maps. forms6 makes forms5 work with FormT
   natively by rebinding MergeEdits: instead of flat-map merge, it reconstructs
   a FormT from the original shape + per-field edits via hfql2.forms/reconstruct.

   WHY extend, not replace: forms5's token lifecycle, dirty tracking, optimistic
   UI, submit/discard, and leaf components (Input!, EdnInput!, SubmitButton!) are
   battle-tested. forms6 only replaces the data model \u2014 flat map \u2192 FormT \u2014 via
   the MergeEdits extension point. Everything else passes through unchanged.

   Usage:
     (binding [forms/MergeEdits FreeT-MergeEdits]
       (Form! (e/fn [] formT)
         (e/fn [formT] ...)
         :Parse (e/fn [merged-formT tempid] ...)
         :type :command))"}
  hyperfiddle.navigator6.forms6
  (:require [hyperfiddle.electric3 :as e]
            [hyperfiddle.electric-forms5 :as forms]
            [hyperfiddle.hfql2.forms :as hfql-forms]))

;; The first of each edit is its token and the second is poured into one map, so a later edit to
;; the same key wins.
(e/defn FreeT-MergeEdits [edits Original-formT]
  (let [token (e/Reconcile
                (when-some [tokens (seq (map first edits))]
                  ;; With no edits, seq gives nil and token is nil.
                  (e/->Token `merge-edits
                    (forms/stop-err-propagation
                      (apply e/->Token `merge-edits tokens)))))
        edits' (not-empty (into {} (map second) edits))
        formT (e/server (Original-formT))]
    ; [merged token, thunk yielding the merged FormT]
    [token (if edits'
             ;; Reconstruction runs on the server with the non-empty edit map.
             (e/fn [] (e/server (hfql-forms/reconstruct formT edits')))
             ;; With no edits, the original FormT is returned unchanged.
             (e/fn [] formT))]))
