;; Stand-in for the Electric framework's hyperfiddle.electric-forms5 (not served by Maven Central
;; or Debian). An edit is [token command-or-field-values]; a component's edits are one edit or nil
;; (the empty table) in this host. The token is called (with an error or not) once the edit has
;; been handled. Only the members this project calls.
(ns hyperfiddle.electric-forms5
  (:require [hyperfiddle.electric3 :as e]
            [hyperfiddle.electric-dom3 :as dom]))

(defn Identity [x] x)
(defn Lift "Electric function from plain function f." [f] f)

(defn tx-error? "Whether err, handed back through a token, is a failed transaction." [err]
  (instance? Throwable err))

(defn stop-err-propagation "Token t that, on an error, is released without passing the error on." [t]
  (fn ([] (when t (t))) ([_err] (when t (t)))))

(defn Parse "Edit with its field values replaced by (F values)." [F edit]
  (when-some [[t v] edit] [t (F v)]))

(defn Input!
  "A text input for field-name showing v. Returns [token {field-name typed-text}] when text has
  been typed into it (see dom/*typed*), else nil."
  [field-name v & {:as opts}]
  (let [typed (get dom/*typed* field-name)]
    (dom/input
      (dom/props (assoc opts :name (str field-name) :value (or typed v)))
      (when (some? typed) [(e/->Token `Input!) {field-name typed}]))))

(defn Interpreter
  "Handles the edits whose command [sym & args] has a handler in handlers: (apply handler args)
  answering ::ok or [::ok] releases the token and consumes the edit; any other answer becomes the
  edit's command. Other edits pass through."
  [handlers edit]
  (let [[t cmd] edit]
    (if-some [H (when (sequential? cmd) (get handlers (first cmd)))]
      (let [ret (apply H (rest cmd))]
        (if (#{::ok [::ok]} ret) (do (when t (t)) nil) [t ret]))
      edit)))
