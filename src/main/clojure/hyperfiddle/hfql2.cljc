;; HFQL queries over plain values. `hfql` quotes a pull spec, qualifying the function of each call
;; form so it can be resolved later through `-hfql-resolve`. `pull` walks a spec over a value:
;;   [c1 c2]      a map of the pulled columns
;;   :k           the value under :k, navigated with `nav`
;;   (f args)     the value -hfql-resolve gives for the call form, whatever the current value
;;   {c sub}      column c, pulled further with sub
;;   {* sub}      every element of a collection, each pulled with sub (filtered by :search)
;;   []           the value itself
;; `page` runs a sitemap entry: the page's call form is resolved and its query pulled over it.
(ns hyperfiddle.hfql2
  (:require [clojure.string :as str]
            [hyperfiddle.ct.cofree :refer [->CofreeT ->CofreeF unwrap]]
            [hyperfiddle.ct.comonad :refer [Comonad extract]]
            [hyperfiddle.ct.either :refer [right left from-left from-right]]
            [hyperfiddle.ct.experiments.thunk :refer [thunk]]
            [hyperfiddle.ct.identity :refer [->Identity]]
            [hyperfiddle.hfql2.protocols :as p])
  (:import (hyperfiddle.ct.either Left Right)))

(defn- qualify-calls [spec]
  (cond
    (and (seq? spec) (symbol? (first spec)) (not= 'quote (first spec)))
    (apply list (if-let [v (resolve (first spec))] (symbol v) (first spec)) (rest spec))
    (map? spec) (with-meta (into {} (map (fn [[k v]] [(qualify-calls k) (qualify-calls v)])) spec) (meta spec))
    (vector? spec) (with-meta (mapv qualify-calls spec) (meta spec))
    :else spec))

(defmacro hfql
  "A query value: the pull spec, quoted, with call forms qualified."
  [spec]
  `'~(qualify-calls spec))

;; A call form dispatches on its function's symbol, a symbol on itself.
(defmethod p/-resolve-dispatch clojure.lang.ISeq [form] (first form))
(defmethod p/-resolve-dispatch clojure.lang.Symbol [sym] sym)

(defn call? [x] (and (seq? x) (symbol? (first x))))

(defn nav*
  "Navigate from o along k; of a step (see pullT), the Either value it holds."
  ([stepT] (extract (extract stepT)))
  ([o k] (p/nav o k (get o k))))

(defn identifiable? [o] (or (satisfies? p/Identifiable o) (contains? (meta o) `p/-identify)))
(defn identify "A form that resolves back to o through -hfql-resolve, or nil." [o]
  (when (identifiable? o) (p/-identify o)))

(defn search-matches [o needle] (p/search-matches o needle))

(defn select
  "The symbol a column spec names under ::select: the page its rows open."
  [spec]
  (let [s (::select (meta spec))] (if (and (seq? s) (= 'quote (first s))) (second s) s)))

(declare pull)

(defn- pull-column [o col opts]
  (cond
    (call? col) (p/-hfql-resolve col)
    (keyword? col) (nav* o col)
    :else (throw (ex-info (str "hfql: unsupported column " (pr-str col)) {:column col}))))

(defn pull
  "Pull `spec` over `o`. opts: {:search needle} keeps the rows of {* ...} that match needle."
  ([spec o] (pull spec o {}))
  ([spec o opts]
   (let [o (p/datafy o)]
     (cond
       (and (vector? spec) (empty? spec)) o
       (vector? spec) (when (some? o) (into {} (map (fn [col] (if (map? col) (pull col o opts) [col (pull-column o col opts)]))) spec))
       (and (map? spec) (contains? spec '*))
       (->> (cond->> (if (map? o) (vals o) (seq o)) (:search opts) (filter #(search-matches % (:search opts))))
            (mapv #(pull (get spec '*) % opts)))
       (map? spec) (when (some? o) (into {} (map (fn [[col sub]] [col (pull sub (pull-column o col opts) opts)])) spec))
       :else (pull-column o spec opts)))))

(defn page
  "Run the sitemap entry of `form`'s function: resolve form, pull the entry's query over it."
  ([sitemap form] (page sitemap form {}))
  ([sitemap form opts]
   (let [query (get sitemap (p/-resolve-dispatch form))]
     (when-not query (throw (ex-info (str "hfql: no sitemap entry for " (pr-str form)) {:form form})))
     (pull query (p/-hfql-resolve form) opts))))

;; Search: strings and other scalars by case-insensitive substring of their printed form, maps by
;; their keys or values, collections by their first *search-max-collection-size* elements.
(extend-protocol p/Searchable
  nil
  (-search-matches [_ _] false)
  Object
  (-search-matches [o needle]
    (let [s (str o)]
      (str/includes? (str/lower-case (subs s 0 (min (count s) p/*search-max-str-len*)))
                     (str/lower-case (str needle)))))
  clojure.lang.IPersistentMap
  (-search-matches [m needle]
    (boolean (some (fn [[k v]] (or (search-matches k needle) (search-matches v needle)))
                   (take p/*search-max-collection-size* m))))
  clojure.lang.Sequential
  (-search-matches [c needle]
    (boolean (some #(search-matches % needle) (take p/*search-max-collection-size* c)))))

;; Steps: a query pulled over a value as a tree of CofreeT nodes over Identity (`pullT`). A step's
;; head is a thunk of the Either value reached along its edge, its tail the child steps, and its
;; meta a StepMeta (a map, as meta must be, and a comonad) of its props: ::kind (::pull: a row, its children the cells of its columns;
;; ::traversal: a collection, its children the rows; ::cell), ::edge (the column, or the row's key
;; or index), ::object (the value the edge starts from) and the metadata of the column's spec
;; (::Render, ::Tooltip, ::link, ...).
(defrecord StepMeta [props]
  Comonad
  (-extract [_] props)
  (-duplicate [this] (->StepMeta this))
  (-extend [this k] (->StepMeta (k this))))

(defn- props [stepT] (extract (meta stepT)))

(defn- stepT [kind object edge spec v children]
  (with-meta (->CofreeT (->Identity (->CofreeF (thunk :hyperfiddle.ct.experiments.thunk/hard
                                                  (try (right (v)) (catch Throwable t (left t))))
                                                (vec children))))
    (->StepMeta (merge (meta spec) {::kind kind ::edge edge ::object object}))))

(defn symbolic-edge [stepT] (::edge (props stepT)))
(defn pull? [stepT] (= ::pull (::kind (props stepT))))
(defn traversal? [stepT] (= ::traversal (::kind (props stepT))))
(defn multiplicity-many? [stepT] (traversal? stepT))
;; pullT's queries don't recur, so no step of theirs is a recursion point or end.
(defn recursion-point? [stepT] (= ::recursion-point (::kind (props stepT))))
(defn recursion-end?! [stepT] (= ::recursion-end (::kind (props stepT))))

(defn value-at-point "Right of the value the step's edge starts from." [stepT] (right (::object (props stepT))))

(declare pullT)

(defn- cellT [o col c sub]
  (let [v (delay (pull-column o c {}))]
    (stepT ::cell o c col #(deref v) (when sub [(pullT sub c @v o)]))))

(defn pullT
  "Pull spec over o as a tree of steps (above): a vector is a row of its columns, {* sub} a
  collection whose rows are pulled with sub, {c sub} column c pulled further with sub."
  ([spec o] (pullT spec nil o nil))
  ([spec edge o from]
   (let [o (p/datafy o)]
     (if (and (map? spec) (contains? spec '*))
       (stepT ::traversal from edge spec (constantly o)
         (if (map? o)
           (map (fn [[k v]] (pullT (get spec '*) k v o)) o)
           (map-indexed (fn [i x] (pullT (get spec '*) i x o)) o)))
       (stepT ::pull from edge spec (constantly o)
         (for [col (if (vector? spec) spec [spec]), [c sub] (if (map? col) col [[col nil]])]
           (cellT o col c sub)))))))

(defn wrap-in-pull "A row of the one column s, over the value s's edge starts from." [s]
  (let [o (::object (props s))] (stepT ::pull o nil nil (constantly o) [s])))

(defn- suggest [o]
  (cond (or (satisfies? p/Suggestable o) (contains? (meta o) `p/-suggest)) (p/-suggest o)
        (map? o) (keys o)))

(defn augment-with-suggestions!
  "A row step with a cell added for each column its value suggests (a map: its keys) that it lacks."
  [rowT]
  (if-not (pull? rowT)
    rowT
    (let [o (from-right nil (nav* rowT))
          extra (remove (set (map symbolic-edge (unwrap rowT))) (suggest o))]
      (if (empty? extra)
        rowT
        (with-meta (->CofreeT (->Identity (->CofreeF (extract rowT) (into (vec (unwrap rowT)) (map #(cellT o % % nil)) extra))))
          (meta rowT))))))

(defn find-cell-by-column* "The cell of cellTs on columnT's edge." [columnT cellTs]
  (let [e (symbolic-edge columnT)] (some #(when (= e (symbolic-edge %)) %) cellTs)))

(defn find-cell-by-column "Function of a row step to its cell on columnT's edge." [columnT]
  (fn [rowT] (find-cell-by-column* columnT (unwrap rowT))))

(defn describe-formatted "The step's edge, printed, and the doc of the function it calls, if any." [stepT]
  (let [e (symbolic-edge stepT), f (cond (call? e) (first e) (symbol? e) e)]
    (str (some-> e pr-str) (some->> f resolve meta :doc (str "\n")))))

(defn comparable "A representation of x for `compare`: a Right before a Left, by their values." [x]
  (p/-comparable x))

(extend-protocol p/ComparableRepresentation
  nil (-comparable [_] nil)
  Object (-comparable [o] o)
  Right (-comparable [r] ["0:right" (comparable (from-right nil r))])
  Left (-comparable [l] ["1:left" (str (from-left nil l))]))
