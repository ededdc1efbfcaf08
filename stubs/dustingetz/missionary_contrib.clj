;; Stand-in for dustingetz.missionary-contrib (a helper library not served by Maven Central or
;; Debian): only the members this project calls, over missionary.core's flows.
(ns dustingetz.missionary-contrib)

(defn throttle
  "Flow of the values of flow, at most one per ms milliseconds: a value pulled sooner than that
  after the last one given is dropped, unless it is the last value of flow."
  [ms flow]
  (fn []
    (letfn [(step [xs t0]
              (lazy-seq
                (when-some [[x & more] (seq xs)]
                  (let [t (System/currentTimeMillis)]
                    (if (or (nil? t0) (nil? more) (<= ms (- t t0)))
                      (cons x (step more t))
                      (step more t0))))))]
      (step (flow) nil))))
