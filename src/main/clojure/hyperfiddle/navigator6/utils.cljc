;; Helpers shared by the navigator6 components: guarding functions against the inconsistent inputs
;; a reactive update passes through, and rewriting commands on their way up to an Interpreter.
(ns hyperfiddle.navigator6.utils
  (:require [hyperfiddle.electric3 :as e]))

(defn glitch-guard
  "f guarded against glitched inputs: a function of args giving nil unless every arg satisfies
  pred (some? by default), else (apply f partial-args args)."
  ([f] (glitch-guard some? f))
  ([pred f & partial-args]
   (fn [& args] (when (every? pred args) (apply f (concat partial-args args))))))

(e/defn Swallow-empty-diffs "x, passed on only when it changes; a host that runs once has no diffs." [x] x)

(e/defn InterceptCommand
  "edit with its command [sym & args] replaced by (F command); other edits pass through."
  [sym F edit]
  (let [[t cmd] edit]
    (if (and (sequential? cmd) (= sym (first cmd))) [t (F cmd)] edit)))
