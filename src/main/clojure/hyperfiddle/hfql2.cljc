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
            [hyperfiddle.hfql2.protocols :as p]))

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

(defn nav* "Navigate from o along k." [o k] (p/nav o k (get o k)))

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
       (->> (cond->> (seq o) (:search opts) (filter #(search-matches % (:search opts))))
            (mapv #(pull (get spec '*) % opts)))
       (map? spec) (into {} (map (fn [[col sub]] [col (pull sub (pull-column o col opts) opts)])) spec)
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
