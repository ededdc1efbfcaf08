;; Tests that a logger's level gates whether message functions are built, and that hfql2 protocols
;; dispatch through metadata and a datafy method.
(ns hyperfiddle.log-test
  (:require [clojure.test :refer [deftest is]]
            [hyperfiddle.log :as log]
            [hyperfiddle.hfql2.protocols :as p]))

(deftest level-gates-message-functions
  ;; msg counts how many times it is built.
  (let [logger (log/get-logger "hyperfiddle.log-test")
        runs (atom 0)
        msg (fn [] (swap! runs inc) "built")]
    (log/set-level logger :warn)
    (log/debug logger msg)
    (is (= 0 @runs) "a disabled level never builds its message")
    (log/warn logger msg)
    (is (= 1 @runs))
    ;; A level name the logger doesn't know throws.
    (is (thrown? clojure.lang.ExceptionInfo (log/set-level logger :verbose)))))

(deftest hfql-protocols
  ;; Metadata keyed by the protocol's qualified symbol supplies the implementation for this one
  ;; value.
  (is (= '(user 1) (p/-identify (with-meta {:id 1} {`p/-identify (fn [o] (list 'user (:id o)))}))))
  (is (= :x (p/nav (with-meta {:a 1} {`clojure.core.protocols/nav (fn [_ _ _] :x)}) :a 1)))
  ;; Without such metadata, nav gives the value at the key.
  (is (= 1 (p/nav {:a 1} :a 1)))
  (let [it (.iterator [1 2])]
    ;; The defmethod registers globally, for every Iterator, when the test runs.
    (defmethod p/--datafy java.util.Iterator [i] (iterator-seq i))
    (is (identical? it (::p/obj (meta (p/datafy it)))) "datafy links the data back to the raw object")))
