(ns hyperfiddle.hfql-test
  (:require [clojure.test :refer [deftest is]]
            [hyperfiddle.hfql2 :as hfql :refer [hfql]]
            [hyperfiddle.cloud-proxy :as cloud-proxy]
            [hyperfiddle.nav-cloud-sessions :as sessions])
  (:import (java.util.concurrent ConcurrentHashMap)))

;; A fake WebSocket that answers only isOutputClosed; a session's connected? follows that answer.
(defn- socket [closed?] (reify java.net.http.WebSocket (isOutputClosed [_] closed?)))

(deftest cloud-session-sitemap
  (let [reactors (doto (ConcurrentHashMap.) (.put "a" (socket false)) (.put "b" (socket true)))
        {:keys [connected-at]} (cloud-proxy/register-browser! "a")]
    (binding [sessions/*reactors* reactors]
      ;; The count covers both reactors, open or closed.
      (is (= {`(sessions/session-count) 2} (hfql/page sessions/sitemap `(sessions/session-count))))
      (is (= {:session-id "a" :connected? true :connected-at (java.util.Date. connected-at)}
             (hfql/page sessions/sitemap `(sessions/find-session "a"))))
      (is (= {:session-id "b" :connected? false :connected-at nil}
             (hfql/page sessions/sitemap `(sessions/find-session "b"))))
      (is (= [:session-id] (keys (hfql/pull [:session-id] (sessions/find-session "a")))))
      (is (= `(sessions/find-session "a") (hfql/identify (sessions/find-session "a"))))
      (is (= ["a" "b"] (map :session-id (get (hfql/page sessions/sitemap `(sessions/active-sessions))
                                             `(sessions/active-sessions)))))
      (is (= `sessions/find-session (hfql/select (get-in sessions/sitemap [`sessions/active-sessions `(sessions/active-sessions) '*])))))
    (is (nil? (hfql/page sessions/sitemap `(sessions/find-session "a"))) "no registry: no session")
    (binding [sessions/*reactors* (ConcurrentHashMap.)]
      (is (nil? (sessions/find-session "unknown"))))))

(def people [{:name "Ada" :langs [{:id :en :label "English"}]}
             {:name "Bob" :langs [{:id :fr :label "French"}]}])

(deftest pull-over-nested-data
  (is (= [{:name "Ada" :langs [{:label "English"}]} {:name "Bob" :langs [{:label "French"}]}]
         (hfql/pull (hfql {* [:name {:langs {* [:label]}}]}) people)))
  ;; The search ignores case, so "BO" matches "Bob".
  (is (= [{:name "Bob"}] (hfql/pull '{* [:name]} people {:search "BO"})))
  (is (= [] (hfql/pull '{* [:name]} people {:search "german"})))
  ;; The thread is interrupted before pulling. Thread/interrupted reads the flag and clears it, so
  ;; later tests run uninterrupted.
  (is (= [[] true] (do (.interrupt (Thread/currentThread))
                        [(hfql/pull '{* [:name]} people {:search "bo"}) (Thread/interrupted)]))
      "an interrupted search matches no row and leaves the interrupt to the caller")
  (is (= {:boss nil} (hfql/pull '{:boss {:address [:city]}} {:name "ada" :boss nil})) "a missing reference pulls nil")
  (is (= [{:age 1} {:age 2}] (hfql/pull '{* [:age]} {"ann" {:age 1} "bob" {:age 2}})) "a map's rows are its values"))
