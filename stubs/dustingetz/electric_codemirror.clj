;; Stand-in for dustingetz.electric-codemirror (a CodeMirror binding not served by Maven Central or
;; Debian): the editor is a div under :parent holding the document as text. The user's typing is
;; taken from dom/*typed* under the parent's :id. Only the members this project calls.
(ns dustingetz.electric-codemirror
  (:require [hyperfiddle.electric-dom3 :as dom]
            [missionary.core :as m]))

(defn cm-set! "Replaces the editor's document with text." [^hyperfiddle.electric_dom3.Node !cm text]
  (reset! (.-!children !cm) [(str text)]))

(defn codemirror
  "Flow of one value, [editor, flow of the texts typed into it], for an editor mounted under
  (:parent opts)."
  [{:keys [parent readonly]}]
  (let [typed (get dom/*typed* (:id @(.-!props ^hyperfiddle.electric_dom3.Node parent)))]
    (m/seed [(binding [dom/node parent]
               (dom/div (dom/props {:class "cm-editor" :readonly (when readonly true)})
                 (when typed (dom/text typed))
                 [dom/node (m/seed (when (and typed (not readonly)) [typed]))]))])))
