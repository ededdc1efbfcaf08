;; Stand-in for hyperfiddle.rcf (not served by Maven Central or Debian): the `tests` macro only.
;; Each top-level form of a `(tests ...)` block that holds an assertion becomes a clojure.test
;; deftest; other forms (def, require) are evaluated as they load, and bare strings are labels.
;; Assertions: `a := b` (equality, `_` in b matches anything), `a :throws Class`,
;; `a :throws := (error-message "part")`; `(tap x)` queues x and `%` takes the oldest queued value.
(ns hyperfiddle.rcf
  (:require [clojure.test :as t]
            [clojure.walk :as walk]))

(def ^:private !taps (atom clojure.lang.PersistentQueue/EMPTY))

(defn tap [x] (swap! !taps conj x) x)

(defn take-tap! []
  (let [[old _] (swap-vals! !taps pop)] (peek old)))

(defn unifies? [expected actual]
  (cond
    (= '_ expected) true
    (and (map? expected) (map? actual))
    (and (= (set (keys expected)) (set (keys actual)))
         (every? (fn [[k v]] (unifies? v (get actual k))) expected))
    (and (sequential? expected) (sequential? actual) (some #{'_} (tree-seq coll? seq expected)))
    (and (= (count expected) (count actual)) (every? true? (map unifies? expected actual)))
    :else (= expected actual)))

(defn- quote-wildcards [form]
  (walk/postwalk (fn [x] (if (= '_ x) ''_ x)) form))

(defn- assertion [actual op expected]
  (let [actual (walk/postwalk (fn [x] (if (= '% x) `(take-tap!) x)) actual)]
    (case op
      := `(t/is (unifies? ~(quote-wildcards expected) ~actual) ~(pr-str actual := expected))
      :throws
      (if (and (seq? expected) (= 'error-message (first expected)))
        `(t/is (try ~actual false
                    (catch Throwable e#
                      (boolean (some-> (ex-message e#) (.contains ~(second expected))))))
               ~(pr-str actual :throws expected))
        `(t/is (~'thrown? ~expected ~actual))))))

(defn- rewrite
  "Turns `a := b` and `a :throws X` runs in a body into assertions, descending into nested forms."
  [forms]
  (loop [[x & more :as forms] (seq forms), out []]
    (cond
      (nil? forms) out
      (and (= :throws (first more)) (= := (second more)))
      (recur (nnext (nnext forms)) (conj out (assertion x :throws (nth more 2))))
      (#{:= :throws} (first more))
      (recur (nnext (next forms)) (conj out (assertion x (first more) (second more))))
      (and (seq? x) (not= 'quote (first x)))
      (recur more (conj out (with-meta (apply list (rewrite x)) (meta x))))
      :else (recur more (conj out x)))))

(defmacro tests [& body]
  `(do ~@(for [f (rewrite (walk/postwalk-replace {'tap `tap} body)) :when (not (string? f))]
           (if (some #{`t/is} (tree-seq seq? seq f))
             `(t/deftest ~(gensym "rcf-") ~f)
             f))))
