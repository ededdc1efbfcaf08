;; Wraps a CodeMirror editor as a forms5 field: editor edits become a token-guarded value, the
;; server value is written back into the editor only while the field is clean, and the parse
;; result's error message is exposed through a hidden input's custom validity. Parsing runs on
;; every pass, so validity tracks both edits and server values.
(ns hyperfiddle.ui.codemirror-forms5
  "CodeMirror-based EDN input with forms5 transactional semantics.\n   Bridges CodeMirror's updateListener model into forms5's token/dirty/validation\n   contract, so it works as a drop-in for Input! inside Form!.\n   Reuses dustingetz.electric-codemirror/codemirror (missionary observable) for CM\n   lifecycle — we add the forms5 edit lifecycle on top."
  (:require [dustingetz.electric-codemirror :as cm]
            [hyperfiddle.electric3 :as e]
            [hyperfiddle.electric-dom3 :as dom]
            [hyperfiddle.electric-forms5 :as forms5 :refer [Identity tx-error?]]
            [missionary.core :as m]))

(def ^:private edn-extensions [])

;; `ex-message` gives nil for a parsed value that is not an exception, and `(str nil)` is "", so
;; valid input clears both the data attribute and the custom validity.
(e/defn CMSetValidity [wrapper-node parent-node parsed-v]
  (let [message (str (ex-message parsed-v))]
    (if (not-empty message)
      (dom/props parent-node {:data-errormessage message})
      (dom/props parent-node {:data-errormessage nil}))
    ;; visually hidden input that carries the browser's constraint validation state
    (dom/input
      (dom/props {:type "text" :tabindex -1 :aria-hidden "true"
                  :style {:position "absolute" :width "1px" :height "1px" :overflow "hidden"
                          :clip "rect(0,0,0,0)" :border 0 :padding 0}})
      (.setCustomValidity dom/node message)
      ;; Clears the message when the hidden input unmounts.
      (e/on-unmount #(.setCustomValidity dom/node "")))))

(e/defn EdnInput!
  "CodeMirror-based EDN input for forms5. Drop-in for Input! inside Form!.
   Returns [token {field-name parsed-value}] when editing, (e/amb) otherwise.
   CM already sets role=\"textbox\" + aria-multiline on .cm-content internally;
   wrapper carries ARIA state attributes (aria-invalid, aria-busy, aria-required)."
  [field-name v & {:keys [id Parse Unparse required placeholder extensions readonly]
                   :or {id (random-uuid) Parse Identity Unparse (forms5/Lift pr-str)}}]
  (e/client
    (let [parent-node dom/node]
      (dom/div
        (dom/props {:class "codemirror-forms5" :id id})
        ;; Nothing below runs until the editor observable has yielded its handle and edit flow.
        (when-some [[!cm edits] (e/input (cm/codemirror {:parent dom/node :inline true :readonly readonly
                                                        :extensions edn-extensions}))]
          ;; `{}` as reducing fn keeps only the latest edit
          (let [cm-v (e/input (m/relieve {} (m/reductions {} ::no-edit edits)))
                [t err] (e/Token cm-v (fn [v] (not= v ::no-edit)))
                editing? (dom/Focused-in?)
                waiting? (some? t)
                error? (tx-error? err)
                dirty? (or editing? waiting? error?)
                unparsed-v (e/Reconcile
                             ;; While a token is pending, the editor's own text is kept instead of
                             ;; the server value, so edits not yet committed are not replaced.
                             (if waiting? cm-v
                               (str (Unparse v))))
                parsed-v (Parse unparsed-v)
                ;; last server value pushed into the editor
                !synced-v (atom ::not-synced)]
            (CMSetValidity dom/node parent-node parsed-v)
            (when-not dirty?
              ;; The server value is pushed only when it differs by identity from the last one
              ;; pushed, or when `err` holds something that is not a transaction error.
              (when (and (some? !cm)
                         (or (and (some? err) (not (tx-error? err)))
                             (not (identical? v @!synced-v))))
                ;; Recording `v` stops the same value from being written into the editor again on
                ;; later passes.
                (reset! !synced-v v)
                (cm/cm-set! !cm unparsed-v)))
            ;; Maps falsy flags to nil so the attribute is dropped rather than set to "false".
            (dom/props {:aria-required (#(when % true) required)
                        :aria-invalid (#(when % true) error?)
                        :aria-busy (#(when % true) waiting?)})
            (if waiting? [t {field-name parsed-v}] (e/amb))))))))
