;; Test entry point for `mvn test` (clojure-maven-plugin's testScript): loads every namespace
;; under src/main/clojure and src/test/clojure, so in-file `tests` blocks register too, runs them
;; with clojure.test and exits non-zero on any failure or error.
(require 'clojure.test 'clojure.java.io 'clojure.string)

(defn- namespaces-under [dir]
  (for [f (file-seq (clojure.java.io/file dir))
        :let [path (.getPath f)]
        :when (re-find #"\.cljc?$" path)
        :when (not (.endsWith path "run_tests.clj"))]
    (-> (subs path (inc (count dir)))
        (clojure.string/replace #"\.cljc?$" "")
        (clojure.string/replace "/" ".")
        (clojure.string/replace "_" "-")
        symbol)))

(def nss (sort (distinct (concat (namespaces-under "src/main/clojure") (namespaces-under "src/test/clojure")))))
(apply require nss)
(let [{:keys [test pass fail error]} (apply clojure.test/run-tests nss)]
  (println (str "Tests: " pass " passed, " (+ fail error) " failed"))
  (shutdown-agents)
  (System/exit (if (zero? (+ fail error)) 0 1)))
