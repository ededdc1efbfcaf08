;; Stand-in for dustingetz.loader (a helper library not served by Maven Central or Debian): only
;; the members this project calls.
(ns dustingetz.loader
  (:require [hyperfiddle.electric3 :as e]))

(defn Offload "Runs f off the calling thread and awaits its result; opts (:label) name the work."
  [f opts] (e/Offload f))
