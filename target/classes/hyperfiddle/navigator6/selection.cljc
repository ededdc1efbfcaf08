;; Keeps a selection in local state under a key as symbolic coordinates and resolves it on the
;; server into the selected object for the body. SetSelection! commands from the body are turned
;; into state replacements, so the stored coordinates, not the resolved object, persist.
(ns hyperfiddle.navigator6.selection
  (:require
   [hyperfiddle.electric3 :as e]
   [hyperfiddle.hfql2 :as hfql]
   [hyperfiddle.navigator6.state :as state]
   [geoffreygaillard.debug-tools :refer [debug-exceptions]]
   [hyperfiddle.navigator6.utils :as utils :refer [glitch-guard]]
   [hyperfiddle.ct.cofree :refer [unwrap]]
   [hyperfiddle.ct.pair :refer [to-pair]]
   [dustingetz.loader :refer [Offload]]
   [hyperfiddle.navigator6.selection2 :as selection2]))

(e/declare ^:dynamic *local-selection)
(e/declare ^:dynamic *local-selection-symbolic)
(e/declare ^:dynamic *parent-selection-symbolic)
(e/declare ^:dynamic *parent-selection)

(e/defn WithLocalSelection [state-key resolve-fn Body]
  (e/client
    (binding [*local-selection-symbolic (e/server (to-pair (get state/*local-state state-key)))]
      ;; Resolution runs through Offload, away from the reactive flow; it reruns when the symbolic
      ;; selection changes.
      (binding [*local-selection (e/server
                                   (let [resolve-fn ((e/capture-fn) resolve-fn)]
                                     (Offload #(resolve-fn (to-pair *local-selection-symbolic))
                                       {:label 'resolve-selected-object})))]
        (->> (Body)
          ;; SetSelection! is answered by storing the selection's symbolic coordinates under state-key
          (utils/InterceptCommand `SetSelection!
            ;; The command payload carries the selection and a Getter; coordinates are computed
            ;; from both, with glitch-guard wrapping the computation.
            (e/fn [[_ [selection Getter]]]
              [`state/ReplaceState! assoc state-key
               (e/server ((glitch-guard selection2/symbolic-selection-coordinates) (Getter) selection))])))))))

;; Wraps body in a zero-argument e/fn so WithLocalSelection can call it as Body.
(defmacro with-local-selection [state-key resolve-fn & body]
  `(WithLocalSelection
    ~state-key
    ~resolve-fn
    (e/fn [] ~@body)))

(defn select-pull-step [stepT]
  (cond
    (hfql/pull? stepT) stepT
    ;; A traversal descends into its first element; an empty or nil collection yields nil instead
    ;; of a wrapped pull.
    (hfql/traversal? stepT) (let [coll (unwrap stepT)
                                  item (if (nil? coll) #_=> nil
                                           #_else (first coll))]
                              (if (nil? item) #_=> nil
                                  #_else (select-pull-step item)))
    :else (hfql/wrap-in-pull stepT)))
