(ns hyperfiddle.navigator6.sorting
  (:require
   [hyperfiddle.log :as log]
   [dustingetz.data]
   [geoffreygaillard.debug-tools :refer [debug-exceptions]]
   [hyperfiddle.electric3 :as e]
   [hyperfiddle.electric-forms5 :as forms]
   [hyperfiddle.ct.cofree :refer [unwrap]]
   [hyperfiddle.ct.comonad :refer [extract]]
   [hyperfiddle.ct.monoid :refer [mappend]]
   [hyperfiddle.ct.either :refer [from-right]]
   [hyperfiddle.hfql2 :as hfql]
   [hyperfiddle.ct.experiments.thunk :as thunks]
   [hyperfiddle.rcf :refer [tests]]
   [dustingetz.loader :refer [Offload]]
   [missionary.core :as m]))

(def logger (log/get-logger* "hyperfiddle.navigator6.sorting"))

(defn ^:private compare-nils-last
  "Wrap a comparator such that nils are always sorted last."
  ([comparator]
   (partial compare-nils-last comparator))
  ;; This sits inside the directional comparator, so nils go last whether ascending or descending:
  ;; (nil, 3) gives 1 for both '< and '>.
  ([comparator a b]
   (cond (and (nil? a) (nil? b)) 0
         (nil? a) 1
         (nil? b) -1
         :else    (comparator a b))))

(defn ^:private force-cell-value!
  "Equivalent to hfql/nav, but log a TRACE-level message if the cell wasn't realized already. Because we want to know if sorting causes unexpected IO."
  [cellT]
  ;; A missing cell yields nil before hfql/comparable is applied.
  (if cellT
    (let [thunk (extract cellT)]
      ;; The realized? check only decides whether to log; the thunk is forced either way.
      (when-not (realized? thunk)
        (log/trace logger (print-str "Running IO for sort over " (hfql/symbolic-edge cellT))))
      (thunks/force-thunk thunk))
    nil))

(defn ^:private compare-cells
  "Take a comparator and transform it such that it receives comparable cell values
  instead of raw CofreeT objects."
  [comparator]
  ;; comp runs right to left, so the cell is forced first and its value is then made comparable.
  (let [extract-value (comp hfql/comparable force-cell-value!)]
    (fn [a b]
      (comparator (extract-value a) (extract-value b)))))

(defn ^:private compare-fallback-to-identity
  "Take a comparator and transform it such that if comparison throws, comparison
  is tried again onto objects identities. If compared objects do not implement
  Identifiable, the thrown error is propagated."
  [comparator]
  (fn [a b]
    (try (comparator a b)
         (catch Throwable ex
           ;; If either side is not identifiable, the original exception propagates; the retry
           ;; reuses the same comparator, so a second failure propagates too.
           (when-not (and (hfql/identifiable? a) (hfql/identifiable? b))
             (throw ex))
           (comparator (hfql/identify a) (hfql/identify b))))))

(defn ^:private directional-comparator
  "Take '. , '< or '> and return a comparator comparing any two values in resp. natural order, ascending or descending order.
  Note < and > functions (not quoted) only work on numbers and so can only be used as a comparator for numbers.
  The comparator returned by the current function sorts based on the sign of the return value of `compare`."
  [order]
  {:pre [(or (= '. order) (= '< order) (= '> order))]}
  ;; case matches the symbols unevaluated, so callers pass quoted '. '< '>. The '. branch returns 0
  ;; for every pair.
  (case order
    .  (constantly 0)
    <  compare
    >  #(compare %2 %1)))

(defn ^:private normalize-comparable-nil
  "Either-wrapped nils become [\"0:right\" nil] after `comparable` — a non-nil
  vector that hides the nil from `compare-nils-last`. Detect nil in the value
  slot and replace the whole vector with bare nil."
  [comparator]
  ;; Any vector whose last element is nil counts as nil, e.g. ["0:right" nil] becomes nil, which
  ;; compare-nils-last then places last.
  (let [nil-val? (fn [x] (and (vector? x) (nil? (peek x))))]
    (fn [a b] (comparator (if (nil-val? a) nil a)
                          (if (nil-val? b) nil b)))))

(defn ^:private interruptible-comparator [cmp]
  ;; Checks for cancellation before every comparison, so a long sort can be abandoned; the
  ;; resulting missionary.Cancelled is rethrown by sort-rows-by-columns.
  (fn [a b] (m/check) (cmp a b)))

(def COLLECTION-LIMIT 10000)

(defn sort-rows-by-columns
  "TODO support multi-column sort."
  [columnT-specs rowsT]
  ;; bounded-count stops at the limit, so 9999 rows are sorted but 10000 or more come back unsorted
  ;; without being fully counted.
  (if (>= (bounded-count COLLECTION-LIMIT rowsT) COLLECTION-LIMIT)
    rowsT
    (try
      ;; Only the first spec is used. An empty spec destructures to a nil order and returns rows
      ;; unchanged.
      (let [[columnT order] (first columnT-specs)]
        (case order
          nil rowsT
          .   rowsT
          (sort-by (hfql/find-cell-by-column columnT)
                   (interruptible-comparator ; checks for cancellation before each comparison
                     (compare-cells
                       (compare-fallback-to-identity ; on failure, compare identities instead
                         (normalize-comparable-nil ; hide nil in either-wrapped values from compare-nils-last
                           (compare-nils-last
                             (directional-comparator order)))))) ; actual comparison function
                   ;; Rows are augmented lazily and the augmented rows are what gets sorted. The
                   ;; early-return paths give back the original, unaugmented rows.
                   (map hfql/augment-with-suggestions! rowsT))))
      ;; This clause must come before Throwable so cancellation escapes instead of falling back to
      ;; unsorted rows.
      (catch missionary.Cancelled ex (throw ex))
      (catch Throwable ex
        (log/warn logger (print-str "Failed to sort, returning unsorted" (ex-message ex)))
        rowsT))))

;; Ascending spec keyed on the first element of the first row's unwrapped structure.
(e/defn DefaultSort [rowsT] [[(first (unwrap (first rowsT))) '<]])

(e/declare ^:dynamic *disabled?*)
(e/declare ^:dynamic *sort-spec*)

(e/defn Sorted
  "Pure sort transform — reads *sort-spec* from with-local-sort binding,
   *disabled?* is bound at Navigate* level."
  [rowsT Body]
  (let [sort-spec *sort-spec*]
    ;; The spec is captured in a local so the offloaded closure sorts with the current value.
    (Body (e/server (Offload #(sort-rows-by-columns sort-spec rowsT) {:label 'sort})))))

(e/defn WithLocalSort
  "Manages sort state and intercepts Sort! commands. Sort spec uses a local
   atom (not route state) because it contains HFQL tree nodes (non-serializable)."
  [Body]
  ;; An initial [] means no sort, because (first []) is nil.
  (let [!sort-spec (e/server (atom []))
        sort-spec (e/server (e/watch !sort-spec))]
    (binding [*sort-spec* sort-spec]
      (binding [e/*bindings* (e/server (assoc e/*bindings* #'*sort-spec* *sort-spec*))]
        (->> (Body)
          (forms/Interpreter {`Sort! (e/fn [Getter order]
                                       ;; depends on both arguments on the server, result discarded
                                       (e/server ((constantly nil) order Getter))
                                       ;; The server block evaluates to nil and case has only a
                                       ;; default, so [::forms/ok] follows the reset. Each Sort!
                                       ;; replaces the whole spec with one [column order] pair.
                                       (case (e/server (reset! !sort-spec [[(Getter) order]]) nil)
                                         [::forms/ok]))}))))))

(defmacro with-local-sort [& body]
  `(WithLocalSort (e/fn [] ~@body)))

;; Returns a form's head symbol and looks through quote: (quote (foo x)) gives foo. A non-seq gives
;; nil.
(defn ^:private -fsym [sexpr]
  (when (seq? sexpr)
    (if (= `quote (first sexpr))
      (-fsym (second sexpr))
      (first sexpr))))

;; Unlike the row sort, nil sorts first here. A symbol and a keyword are compared as keywords: :b
;; against 'a compares :b with :a. Seqs compare by their head symbol.
(defn ^:private sexpr-comparator [a b]
  (try
    (cond
      (nil? a) -1
      (nil? b)  1
      (and (keyword? a) (symbol? b)) (compare a (keyword b))
      (and (symbol? a) (keyword? b)) (compare (keyword a) b)
      (seq? a) (sexpr-comparator (-fsym a) b)
      (seq? b) (sexpr-comparator a (-fsym b))
      :else (compare a b))
    (catch #?(:clj Throwable :cljs :default) err
      (geoffreygaillard.debug-tools/debug! 'hyperfiddle.navigator6.sorting 'hyperfiddle.navigator6.sorting/sexpr-comparator err)
      (throw err))))

;; Like `sort-by`, but returns the input collection untouched if elements
;; aren't comparable together.
(defn- ?sort-by
  [keyfn v*]
  ;; sort-by is eager, so comparison errors surface here. The inner handler reports and rethrows,
  ;; and the outer one logs and returns v* as given.
  (try (try (sort-by keyfn sexpr-comparator v*)
            (catch #?(:clj Throwable :cljs :default) err
              (geoffreygaillard.debug-tools/debug! 'hyperfiddle.navigator6.sorting 'hyperfiddle.navigator6.sorting/?sort-by err)
              (throw err)))
       (catch #?(:clj Throwable :cljs :default) e
         (let [log-message (str "Skipped sort: some elements are not comparable."
                                (type e) " "
                                (ex-message e))]
           (log/info logger log-message))
         v*)))

(defn ^:private sort-children-by-ordered-keyset
  "Sort a map structure by keys. Static selected keys (from stepT) have
  priority and are laid out in order, as in an ordered map. Extra keys comes later and are sorted by
  `comparator`. Return a seq of map entries."
  [stepT childrenT]
  {:pre  [(hfql/pull? stepT) (every? hfql/symbolic-edge childrenT)]
   :post [(every? hfql/symbolic-edge childrenT)]}
  ;; Keys are kept in first-seen order without duplicates. static-map keeps the last child seen for
  ;; each edge.
  (let [static-keys           (distinct (map hfql/symbolic-edge (unwrap stepT)))
        static-keyset         (set static-keys)
        [static-children
         dynamic-children]    (dustingetz.data/group-by-pred (comp boolean static-keyset hfql/symbolic-edge) childrenT)
        static-map            (into {} (map (juxt hfql/symbolic-edge identity)) static-children)]
    ;; keep skips keys with no matching child. mappend then appends the sorted remainder after the
    ;; ordered static children.
    (mappend (keep #(get static-map %) static-keys)
      (?sort-by hfql/symbolic-edge                              ; prevent crash if keys are not comparable together.
        (remove (comp some? static-keyset hfql/symbolic-edge)
          dynamic-children)))))

(defn ^:private toggle-column-sort [sort-spec for-col]
  ;; An empty spec yields nil. The same column flips the flag, so [[c true]] toggled on c gives [[c
  ;; false]], while another column d starts at [[d true]].
  (when-some [[col asc?] (first sort-spec)]
    [[for-col (if (= col for-col) (not asc?) true)]]))
