;; Provides the search box and row filtering for a navigator view. WithLocalSearch reads a per-view
;; search string from local state and binds it on client and server. It also turns the SetSearch!
;; commands emitted by SearchInput! into state updates. Filtered then runs a search function over
;; the rows on the server with that string as needle. The search functions built here filter rows
;; in parallel chunks of a missionary flow and restore input order before collecting. They match
;; cells through search-matches, which prefers a per-type pretty-printer.
(ns hyperfiddle.navigator6.search
  (:require
   [clojure.string :as str]
   [dustingetz.str :as strx]
   [geoffreygaillard.debug-tools :refer [debug-exceptions]]
   [hyperfiddle.electric-forms5 :as forms]
   [hyperfiddle.electric3 :as e]
   [hyperfiddle.ct.pair :refer [snd]]
   [hyperfiddle.ct.cofree :refer [unwrap]]
   [hyperfiddle.ct.either :refer [either]]
   [hyperfiddle.hfql2 :as hfql]
   [hyperfiddle.hfql2.utils :refer [original-object]]
   [hyperfiddle.navigator6.state :as state]
   [hyperfiddle.navigator6.rendering :refer [*server-pretty]]
   [hyperfiddle.navigator6.utils :as utils]
   [dustingetz.loader :refer [Offload]]
   [missionary.core :as m]
   [dustingetz.missionary-contrib :as mx]))

(e/declare ^:dynamic *local-search)
(e/defn WithLocalSearch [state-key Body]
  (e/client
    (binding [*local-search (get state/*local-state state-key)]
      (binding [e/*bindings* (e/server (assoc e/*bindings* #'*local-search *local-search))]
        (->> (Body)
          ;; The input only emits the needle; this wrapper rewrites SetSearch! into an UpdateState!
          ;; that assocs it under state-key.
          (utils/InterceptCommand `SetSearch! (e/fn [[_ search]] [`state/UpdateState! assoc state-key search])))))))

(defmacro with-local-search [state-key & body]
  `(WithLocalSearch ~state-key (e/fn [] ~@body)))

(e/defn SearchInput! [disabled?]
  (e/client
    (->> (forms/Input! ::search *local-search
           :type :search
           :maxlength 100
           :disabled disabled?
           :autofocus true
           :style {:grid-area "search"})
      ;; Maps the form's ::search field to the SetSearch! command intercepted by WithLocalSearch.
      (forms/Parse (e/fn [{::keys [search]}] [`SetSearch! search])))))

(e/defn Filtered [pred rows-count rowTs columnTs Body & {::keys [limit filtered?] :or {limit 10000}}]
  (e/client
    (let [rows (e/server (e/Reconcile (cond
                                        ;; Search runs only when filtered? is false and rows-count
                                        ;; is below limit (10000 by default). Otherwise the first
                                        ;; limit rows are shown unsearched, keeping rowTs metadata.
                                        (e/Reconcile (and (not filtered?) (< rows-count limit)))
                                        ;; pred gets the pretty-print map, rows, columns and
                                        ;; needle, the same argument order as the functions
                                        ;; returned by the eager-search builders below.
                                        (Offload #(pred *server-pretty rowTs columnTs *local-search) {:label 'in-memory-search})
                                        :else
                                        (with-meta (take limit rowTs) (meta rowTs)))))]
      (Body rows))))

;; Dispatches on the value's type so other types can register their own matching; the pretty-print
;; map is optional.
(defmulti search-matches (fn [object _needle & [_pretty-print-map]] (type object)))

(defmethod search-matches :default [object needle & [pretty-print-map]]
  ;; Search on pretty-printed values when a pretty-printer is available, fallback on regular search otherwise.
  (if-let [pretty-print (get pretty-print-map (type object))]
    (strx/includes-str? (pretty-print object) needle)
    (hfql/search-matches object needle)))

(defn- prefix-filterer
  "Take a filtering predicate pred :: String -> Any -> Bool and return a function f :: String -> [Any] -> [Any].

  The returned function `f` will filter the given collection like regular
  clojure.core/filter. However, given we know the filter criteria is a String,
  we leverage the fact that if the previous search happened on a prefix of the
  current search (e.g. \"hell\" ⊏ \"hello\"), then we only filter the last result
  instead of the entire original resultset.
  E.g.:
   - (f \"\" xs)   : nothing to search on, return xs – 𝓞(1)
   - (f \"h\" xs)  : filter xs looking for \"h\" – 𝓞(n)
   - (f \"he\" xs) : \"h\"  ⊏ \"he\" ⇒ filter last result already filtered by \"h\" – 𝓞(∆n).
   - (f \"he\" xs) : \"he\" ⊑ \"he\" ⇒ return already filtered result – 𝓞(1).
   - (f \"h\" xs)  : \"h\"  ⋢ \"he\" ⇒ discard last result and filter xs looking for \"h\" – 𝓞(n).

  Therefore:
  - \"h\" ⟶ \"he\" ⟶ \"hel\" is 𝓞(n) ⟶ 𝓞(∆n) ⟶ 𝓞(∆∆n)
  - \"hel\" ⟶ \"he\" ⟶ \"h\" is 𝓞(n) ⟶ 𝓞(n) ⟶ 𝓞(n)

  "
  [pred]
  ;; Each returned function keeps its own last needle and result between calls, starting from ""
  ;; and an empty list.
  (let [last-needle   (volatile! "")
        last-filtered (volatile! ())]
    (fn [needle pulled]
      (let [prev-needle @last-needle
            do-filter   (partial pred needle)]
        (vreset! last-needle needle)
        (cond
          ;; An empty needle makes the whole collection the new cache.
          (empty? needle) (vreset! last-filtered pulled)

          (and (not (str/blank? prev-needle))
               (str/starts-with?  needle prev-needle))
          ;; A longer needle lazily filters the previous result instead of the full collection.
          (vreset! last-filtered (filter do-filter @last-filtered))

          (and (not (str/blank? prev-needle))
               (= needle prev-needle))
          @last-filtered

          :else
          ;; On a first search or a needle that does not extend the previous one, the full
          ;; collection is filtered.
          (vreset! last-filtered (filter do-filter pulled)))))))

(defn- run-tasks
  ;; Runs the tasks emitted by flow, at most par at a time, emitting their results.
  ([par flow] (m/ap (m/? (m/?> par flow))))
  ([flow]     (run-tasks 1 flow)))

(defn- resequence-by
  ;; Transducer emitting values in the order of their index (given by kf),
  ;; buffering the ones arriving ahead of it.
  ([kf par]
   (fn [rf]
     ;; The head pointer is the next index allowed out. The buffer starts at par/0.75 rounded up,
     ;; e.g. par 8 gives 11, so par entries fit under HashMap's 0.75 load factor without a resize.
     (let [!head-pointer (long-array 1)
           buffer        (let [init-cap (int (Math/ceil (/ (double (max 1 par)) 0.75)))]
                           (java.util.HashMap. init-cap))]
       (aset !head-pointer 0 0)
       (fn
         ([]       (rf))
         ([res]    (rf res))
         ([res val]
          (let [current-head-pointer (aget !head-pointer 0)
                current-index        (long (kf val))]
            ;; Trace for indices 1, 0, 2: 1 is buffered; 0 is emitted, 1 is drained from the buffer
            ;; and head becomes 2; 2 is emitted directly. Indices must run from 0 without gaps or
            ;; later values stay buffered.
            (if (== current-index current-head-pointer)
              (loop [head-pointer (inc current-index)
                     res          (rf res val)]
                (if-some [val (.remove buffer head-pointer)]
                  (recur (inc head-pointer) (rf res val))
                  (do (aset !head-pointer 0 head-pointer)
                      res)))
              (do (.put buffer current-index val)
                  res))))))))
  ([kf] (resequence-by kf (.availableProcessors (Runtime/getRuntime)))))

(defn- resequence [] (resequence-by #(nth % 0)))

(defn- pfilter
  ;; Filters flow in parallel chunks, preserving the original order.
  ([pred par chunk-size flow]
   ;; After cat each item is [idx matched? x]; order is restored first, then non-matches are
   ;; dropped and x is unwrapped.
   (m/eduction cat (resequence) (filter #(nth % 1)) (map #(nth % 2))
     (run-tasks par
       ;; Elements are indexed before chunking, so resequencing works per element though tasks
       ;; finish a chunk at a time.
       (m/eduction (map-indexed vector) (partition-all chunk-size)
         (map (fn [chunk]
                ;; m/blk runs the predicate on an executor meant for blocking work.
                (m/via-call m/blk
                  (fn [] (mapv (fn [[idx x]] [idx (boolean (pred x)) x]) chunk)))))
         flow))))
  ([pred flow]
   ;; Defaults to one task per processor and chunks of 64 rows.
   (pfilter pred (.availableProcessors (Runtime/getRuntime)) 64 flow)))

(defn- eager-search-BIG-O-N-SQUARE<
  [associative? pretty-print-map rowTs columnTs needle]
  (pfilter
    (fn [rowT]
      ;; nil on interrupt counts as no match in pfilter, so a cancelled search stops matching rows.
      (if (.isInterrupted (Thread/currentThread))
        nil ;; short-circuit
        ;; Non-associative edges are matched cell by cell, on the given columns.
        (if-not associative?
          (let [rowT+   (hfql/augment-with-suggestions! rowT)
                cellTs  (unwrap rowT+)]
            (loop [columnTs columnTs]
              (if-not (seq columnTs)
                false
                ;; Columns without a matching cell are skipped.
                (if-let [cellT (hfql/find-cell-by-column* (first columnTs) cellTs)]
                  (if (.isInterrupted (Thread/currentThread))
                    nil ;; short-circuit
                    (let [either-value (hfql/nav* cellT)]
                     ;; Both a navigation error and a value are searched, so error text can match;
                     ;; values are first passed through original-object.
                     (if (either
                           (fn [err] (search-matches err needle pretty-print-map))
                           (fn [val] (search-matches (original-object val) needle pretty-print-map))
                           either-value)
                       true
                       (recur (rest columnTs)))))
                  (recur (rest columnTs))))))

          ;; Associative edge, fallback to shallow search.
          (or
            ;; Associative rows match on their printed edge or on their value.
            (strx/includes-str? (str (hfql/symbolic-edge rowT)) needle)
            (let [either-value (hfql/nav* rowT)]
              (either
                (fn [err] (search-matches err needle pretty-print-map))
                (fn [val] (search-matches (original-object val) needle pretty-print-map))
                either-value))))))
    (m/seed rowTs)))

(defn eager-search-BIG-O-N-SQUARE
  [associative?]
  (fn [pretty-print-map rowTs columnTs needle]
    ;; A blank needle returns the rows as they are.
    (if (str/blank? needle)
      rowTs
      (m/park (m/reduce conj [] (eager-search-BIG-O-N-SQUARE<
                                  associative? pretty-print-map rowTs columnTs needle))))))

(defn eager-search-BIG-O-N-SQUARE-streamy []
  (fn [pretty-print-map rowTs columnTs needle]
    (let [o (cond
              (str/blank? needle)
              ;; bounded-count stops counting at 10000.
              (m/ap [(bounded-count 10000 rowTs)
                     (with-meta (take 10000 rowTs) (meta rowTs))])
              (empty? columnTs)
              (m/ap [0 ()])
              :else
              ;; Each match bumps the count and appends the row, so partial results grow as the
              ;; search runs.
              (m/reductions
                (fn [[num-rows rows] row]
                  [(inc num-rows) (conj rows row)])
                [0 []]
                (m/eduction (take 10000)
                  (eager-search-BIG-O-N-SQUARE< false pretty-print-map rowTs columnTs needle))))]
      ;; ({} acc x) returns x, so m/reductions emits [0 ()] first and then each value of o.
      ;; m/relieve keeps only the latest pair when the consumer lags, and throttle 100 limits how
      ;; often it is emitted.
      (m/relieve {} (mx/throttle 100 (m/reductions {} [0 ()] o))))))
