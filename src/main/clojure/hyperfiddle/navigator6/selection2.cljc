;; Symbolic selections: a selected row is kept as where it stands (coordinates that can be stored
;; in the route), not as the object it holds.
(ns hyperfiddle.navigator6.selection2
  (:require [hyperfiddle.ct.pair :refer [to-pair snd]]
            [hyperfiddle.hfql2 :as hfql]))

(defn symbolic-selection-coordinates
  "Where selectionT, a row of stepT, stands: [stepT's edge, the row's edge (its key or index)]."
  [stepT selectionT]
  [(hfql/symbolic-edge stepT) (hfql/symbolic-edge selectionT)])

(defn point-symbolic-name
  "The printed name of the point stepT stands at: its edge, else the row selected in its parent."
  [stepT parent-selection-symbolic]
  (when stepT
    (some-> (or (hfql/symbolic-edge stepT) (some-> parent-selection-symbolic to-pair snd)) pr-str)))
