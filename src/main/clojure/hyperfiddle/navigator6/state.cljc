;; Keeps per-level local state inside the router route vector, one slot per nesting depth. Each
;; WithLocalRouteState raises *depth, binds *local-state to the route slot at that depth, and
;; interprets ReplaceState! and UpdateState! commands by rewriting that slot.
(ns hyperfiddle.navigator6.state
  (:require [hyperfiddle.electric-forms5 :as forms]
            [hyperfiddle.electric3 :as e]
            [hyperfiddle.router5 :as router]))

(e/declare ^:dynamic *depth)

(e/declare ^:dynamic *local-state)

(defmulti read-state (fn [type & args] type))
(defmulti write-state (fn [type & args] type))
(defmulti update-state (fn [type & args] type))

;; Depths past the end of the route read as an empty map.
(defmethod read-state ::route [_ route depth] (nth route (int depth) {}))
(defmethod write-state ::route [_ & _] (throw (ex-info "Unsupported. Use router/ReplaceState from Electric." {})))
;; Keeps the entries before depth, replaces the slot with (f old args), and keeps the entries after
;; it: [a b c] at depth 1 gives [a (f b) c], and [a] at depth 3 gives [a {} {} (f {})].
(defmethod update-state ::route [_ route depth f & args] (into (conj (into [] (take depth) (concat route (repeat {})))
                                                                      (apply f (read-state ::route route depth) args))
                                                                (drop (inc depth) route)))

(e/defn HandleReplaceState! [f & args]
  (e/Reconcile
    ; sequence the navigation, then answer ::forms/ok
    (case (router/Navigate! ['. (take (inc *depth) (apply update-state ::route router/route *depth f args))]) ::forms/ok)))

(e/defn HandleUpdateState! [f & args]
  (e/Reconcile
    ; sequence the replace, then answer ::forms/ok
    (case (router/ReplaceState! ['. (apply update-state ::route router/route *depth f args)]) ::forms/ok)))

(e/defn WithLocalRouteState [Body]
  (e/client
    ;; The depth is raised before reading, so each nested body addresses its own slot.
    (binding [*depth (inc *depth)]
      (binding [*local-state (read-state ::route router/route *depth)]
        (forms/Interpreter {`ReplaceState! HandleReplaceState!
                            `UpdateState! HandleUpdateState!}
          (Body))))))

(defmacro with-local-state [storage-type & body]
  ;; The match happens at macroexpansion, so storage-type must be the literal keyword.
  (case storage-type
    ::route `(WithLocalRouteState (e/fn [] ~@body))
    (throw (ex-info (str "Unknown storage type: " storage-type) {:storage-type storage-type}))))
