;; Stand-in for the Electric framework's hyperfiddle.router5 (not served by Maven Central or
;; Debian): one router level whose route is held in the var `route`. A path is a vector of
;; level designators ('. here, '.. the parent, '/ the root: all this one level here) ending in
;; the route to go to. Navigate! also records the previous route in `history`.
(ns hyperfiddle.router5
  (:require [hyperfiddle.electric-dom3 :as dom]))

(def ^:dynamic route "The current route." [])
(def history "Routes navigated away from, most recent last." (atom []))

(defn- set-route! [path]
  (let [r (last path)]
    (if (thread-bound? #'route) (set! route r) (alter-var-root #'route (constantly r)))))

(defn ReplaceState! "Replaces the current route with path's." [path] (set-route! path))

(defn Navigate! "Goes to path's route, keeping the current one in history." [path]
  (swap! history conj route)
  (set-route! path))

(defn Link "An anchor to path, rendering Body inside it." [path Body]
  (dom/a (dom/props {:href (pr-str path)}) (Body)))
