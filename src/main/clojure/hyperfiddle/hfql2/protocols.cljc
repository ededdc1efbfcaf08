;; Defines the extension points HFQL uses to identify, resolve, navigate, datafy, suggest, compare
;; and search arbitrary values. Most protocols allow extension via metadata, so individual values
;; can override behaviour without a type extension. `datafy` runs the `--datafy` multimethod and,
;; when the result differs from the input and can carry metadata, links it back to the original
;; under `::obj`. `search-matches` wraps `-search-matches` with a dynamically bound depth counter
;; so recursive collection searches stop.
(ns hyperfiddle.hfql2.protocols
  (:require [clojure.datafy]))

(defprotocol Identifiable
  :extend-via-metadata true
  (-identify [o]))

(defmulti -resolve-dispatch type)
;; Dispatches through `-resolve-dispatch` rather than directly on `type`, so the dispatch value
;; itself can be customised per type.
(defmulti -hfql-resolve {:arglists '([object])} -resolve-dispatch)
;; Any dispatch value without its own method resolves to nil.
(defmethod -hfql-resolve :default [object] nil)

(defprotocol Navigable
  "Same semantics as `clojure.core.protocols/Navigable`. Defaults to delegating to `ccp/Navigable`, while allowing an alternative implementation without overriding any existing `ccp/Navigable` implementation."
  :extend-via-metadata true
  (-nav [coll k v] "return (possibly transformed) v in the context of coll and k (a key/index or nil), defaults to returning v."))

;; Catch-all delegates to `clojure.datafy/nav`, which keeps existing `ccp/Navigable`
;; implementations and metadata working unless a more specific `Navigable` extension or metadata
;; overrides it.
(extend-type #?(:clj Object, :cljs default) Navigable
  (-nav [coll k v] (clojure.datafy/nav coll k v)))

(defn nav [object k v] (-nav object k v))

(defprotocol Datafiable
  "Same semantics as `clojure.core.protocols/Datafiable`. Teaches HFQL how to handle foreign objects. E.g. how to operate over mutable objects like iterators. Does NOT fall back to `ccp/Datafiable`.
  Real-world use case: iterators and enumerations (java.util.Enumeration) are mutable and forward-only. HFQL cannot treat them as regular seqs, looking ahead at the first item in the collection and infer columns without advancing the iterator pointer.
  Seqing the iterator again doesn't rewind it. Therefore HFQL must operate on a seqed version from the start, while retaining the ability:
    - to display \"#Iterator\" in the corresponding cell
    - passing the raw iterator to downstream traversals
    - pulling on the RAW object, not on the seqed variant.
  Many Java objects are iterator-like without implementing Iterator or Iterable. E.g. java.sql.ResultSet ."
  :extend-via-metadata true
  (-datafy [o] "return a representation of o as data (default identity)."))

(defmulti --datafy
  "A multimethod extension point for `datafy`. Called before protocol dispatch.
  Use this to disambiguate objects matching multiple Datafiable implementations
  or override one. E.g. ZipFile$ZipEntryIterator is both Iterator and
  Enumeration. Protocol dispatch will arbitrarily pick an implementation.
  This multimethod provide the ability to `prefer-method`."
  type)
;; Types without their own method fall back to the Datafiable protocol.
(defmethod --datafy :default [o] (-datafy o))

(defn datafy
  "Attempts to return x as data. If the value has been transformed and the result supports
  metadata, :hyperfiddle.hfql2.protocols/obj will be set on the metadata to the
  original value of x."
  [x]
  (let [v (--datafy x)]
    (cond
      ;; An unchanged value gets no `::obj` link, since it already is the original.
      (identical? v x) v
      ;; Records the raw input so later traversals can pull on it instead of the datafied form. For
      ;; example, a seq made from an iterator keeps the iterator here.
      #?(:clj (instance? clojure.lang.IObj v) :cljs (satisfies? IWithMeta v)) (vary-meta v assoc ::obj x)
      :else v)))

(extend-type #?(:clj Object, :cljs default) Datafiable
  (-datafy [o] o))

;; nil needs its own extension because the Object/default extension does not match nil on the JVM.
(extend-type nil Datafiable
  (-datafy [o] o))

(defprotocol Suggestable
  :extend-via-metadata true
  (-suggest [o]))

(defprotocol ComparableRepresentation
  (-comparable [this] "Return a representation of Object suitable for `compare`."))

;; Recursion-safe structural search — bounded depth/breadth, lazy-safe
(defprotocol Searchable
  :extend-via-metadata true
  (-search-matches [this needle]
    "Return true if this value matches needle.
     Collection implementations should call `search-matches` for recursion."))

;; Incremented only by `search-matches` through `binding`, so each thread sees its own nesting
;; level.
(def ^:dynamic *search-depth* 0)
(def ^:dynamic *search-max-depth* 3)
(def ^:dynamic *search-max-collection-size* 100)
(def ^:dynamic *search-max-str-len* 200)

(defn search-matches
  "Entry point for safe search. Tracks depth via dynamic var.
   Safe against infinite lazy seqs, broken toString, and deeply nested structures.
   Respects thread interruption on JVM."
  [obj needle]
  ;; Coerces the nil from the guards to false when the depth limit is hit or the thread is
  ;; interrupted.
  (boolean
    ;; With the default maximum of 3, calls at depths 0, 1 and 2 run. A call nested at depth 3
    ;; returns false without inspecting the value.
    (when (< *search-depth* *search-max-depth*)
      (when-not #?(:clj (.isInterrupted (Thread/currentThread))
                   :cljs false)
        (binding [*search-depth* (inc *search-depth*)]
          (-search-matches obj needle))))))
