;; Turns HFQL step values into the text, tooltips and links shown in navigator table cells and
;; titles. Pretty-printing returns missionary tasks that yield an either. Collections become a
;; one-line preview with a count, small scalars print directly, strings are cut, and other objects
;; print on a blocking thread under a one-second timeout. RenderCell picks a renderer from the
;; edge's Render metadata, falling back to DefaultCellRenderer, and binds *error* from a left
;; value. DefaultCellRenderer then shows the text, a hover tooltip and, when the edge declares a
;; link, a router link templated from the object and value.
(ns hyperfiddle.navigator6.rendering
  (:require [clojure.string :as str]
            [clojure.pprint :refer [cl-format]]
            [hyperfiddle.log :as log]
            [dustingetz.data :refer [realize array?]]
            [dustingetz.str :as strx]
            [geoffreygaillard.debug-tools :refer [debug-exceptions]]
            [hyperfiddle.electric-dom3 :as dom]
            [hyperfiddle.electric3 :as e]
            [hyperfiddle.hfql2.analyzer :as ana]
            [hyperfiddle.ct.functor :refer [fmap]]
            [hyperfiddle.ct.cofree :refer [unwrap]]
            [hyperfiddle.ct.comonad :refer [extract]]
            [hyperfiddle.ct.either :refer [either either? left? from-left from-right right left]]
            [hyperfiddle.hfql2 :as hfql]
            [hyperfiddle.hfql2.utils :refer [imap? original-object]]
            [hyperfiddle.navigator6.selection :as selection]
            [hyperfiddle.navigator6.selection2 :as selection2]
            [hyperfiddle.navigator6.utils :as utils :refer [glitch-guard Swallow-empty-diffs]]
            [hyperfiddle.router5 :as router]
            [missionary.core :as m]))

#?(:clj (def logger (log/get-logger* "hyperfiddle.navigator6.rendering")))

;; Map from value type to a printing function; user-pretty-printer-handler reads it only when it is
;; bound.
(e/declare ^:dynamic *server-pretty)
(e/declare ^:dynamic *tooltip-fn*)

;; On ClojureScript the body is empty, so no user handler is ever found there.
(defn- user-pretty-printer-handler [obj]
  #?(:clj (get (if (bound? #'*server-pretty) *server-pretty {}) (type obj))))

;; Only boxed fixed-width JVM numbers count here; BigInteger, BigDecimal, ratios and BigInt fall
;; through to ::unbounded-number.
(defn- fixed-size-number? [obj]
  (and (number? obj)
       (or (instance? Long obj)
           (instance? Integer obj)
           (instance? Short obj)
           (instance? Byte obj)
           (instance? Double obj)
           (instance? Float obj))))

(defn- bounded-size-value? [obj]
  (or (nil? obj) (boolean? obj) (char? obj) (keyword? obj) (symbol? obj) (fixed-size-number? obj)))

;; The order matters: a registered user handler wins over every built-in category by dispatching on
;; the concrete type, which reaches the :default printer unless a method exists for that type.
(defmulti pretty-printer-dispatch type)

(defmethod pretty-printer-dispatch :default [obj]
  (cond
    (some? (user-pretty-printer-handler obj))     (type obj)
    (bounded-size-value? obj)                     ::bounded-size-value
    (string? obj)                                 ::string
    (number? obj)                                 ::unbounded-number
    :else                                         (type obj)))

(defmulti -pretty-printer pretty-printer-dispatch)

;; Runs the user handler, or pr-str, on the blocking executor and wraps the result in right or the
;; thrown exception in left; after 1000 ms the timeout yields a left ex-info carrying the type
;; instead.
(defmethod -pretty-printer :default [obj]
  (let [handler (user-pretty-printer-handler obj)]
    (m/timeout
      (m/via-call m/blk #(try (right ((or handler pr-str) obj)) (catch Exception ex (left ex)) (catch Error err (left err))))
      1000
      (left (ex-info "Rendering timeout" {:type (type obj)})))))

(defmethod -pretty-printer ::bounded-size-value [obj] (m/sp (right (pr-str obj))))
;; The string is cut to 100 characters before pr-str, so the surrounding quotes and escapes are
;; added after the cut.
(defmethod -pretty-printer ::string [obj] (m/sp (right (pr-str (subs obj 0 (min (count obj) 100))))))
;; Arbitrary-size numbers print only their class name, so huge values are never printed.
(defmethod -pretty-printer ::unbounded-number [obj] (m/sp (right (str (type obj)))))

;; Keeps only the first element, mapped through f, in an empty collection of the same kind. If
;; empty throws, it uses {}, #{} or [] instead. Results for reversible and seq inputs are reversed
;; back and realized.
(defn- map-keep-coll [coll f]
  (#?(:clj debug-exceptions :cljs do) `map-keep-coll
    (let [ret (into (try (empty coll) (catch #?(:clj Throwable, :cljs :default) _ (cond (imap? coll) {} (set? coll) #{} :else []))) (comp (take 1) (map f)) coll)
          ret (cond (vector? coll) ret, (reversible? coll) (realize (rseq ret)), (seq? coll) (realize (reverse ret)), :else ret)]
      ret)))

;; Each suffix char goes in at index len-1+idx, so the whole suffix lands before the last char; s
;; must be non-empty.
(defn str-insert-before-last [^String s ^String suffix] ; "This is a title" " ✱" → "This is a titl ✱e"
  (let [sb (StringBuilder. s) len (.length sb)] ; empty suffix "" is a nop
    (doseq [[idx char] (map-indexed vector (seq suffix))] (.insert sb (-> len dec (+ idx)) char))
    (.toString sb)))

;; Yields right of a preview string or left of any throwable. Trace for [1 2 3]: first element
;; gives "[1]", the ellipsis gives "[1 …]", and the count gives "[1 … ] 3 elements"; a 1500-element
;; vector ends in "1000+ elements".
(defn- str-inline-coll [coll server-pretty]
  (try
    (right
      (#?(:clj debug-exceptions :cljs do) `str-inline-coll
        ;; Counting stops at 1001, so long or infinite lazy collections are never fully walked.
        (let [coll-count-upper-bound 1000
              coll-count (bounded-count (inc coll-count-upper-bound) coll)
              items-qualifier (if (map? coll) "entries" "elements")
              ret (binding [*print-length* 1, *print-level* 2]
                    (if (map? coll)
                      (if (empty? coll) "{}"
                                        (let [[[k v]] (seq coll)]
                                          #?(:clj (str "{" ((get server-pretty (type k) strx/pprint-str) k) ((get server-pretty (type v) strx/pprint-str) v) "}")
                                             :cljs (str "{" (strx/pprint-str k) (strx/pprint-str v) "}"))))
                      ;; Each printed element is turned into a symbol so the container prints it
                      ;; bare, without string quotes.
                      (-> coll (map-keep-coll #?(:clj #(symbol ((get server-pretty (type %) (comp str/trim strx/pprint-str)) %))
                                                 :cljs #(symbol (strx/pprint-str %))))
                          (str)
                          (str/replace (str \newline) (str \space))
                          (str/trim)
                          ;; Newlines become spaces so the preview fits on one line, and an empty
                          ;; result becomes "()".
                          (str/replace #"^$" "()"))))
              ret (let [max-preview 60] (if (> (count ret) max-preview) (str (subs ret 0 (dec max-preview)) (last ret)) ret))
              ret (if (> coll-count 1) (str-insert-before-last ret " …") ret) ; ellipsis indicates there are items that have not been conveyed to the user
              ret (if (<= 2 coll-count coll-count-upper-bound) (str ret " " coll-count " " items-qualifier) ret)
              ret (if (> coll-count coll-count-upper-bound) (str ret " " coll-count-upper-bound "+ " items-qualifier) ret)]
          ret)))
    (catch #?(:clj Throwable :cljs :default) t (left t))))

;; The ::not-found and ::empty-cell sentinels render as blank. Collections, arrays and
;; java.util.Collection values take the inline preview, and the rest go through multimethod
;; dispatch while the handlers are bound.
(defn- pretty-printer [obj user-handlers]
  (binding [*server-pretty user-handlers]
    (condp = obj
      ::not-found                       (m/sp (right ""))
      ::empty-cell                      (m/sp (right ""))
      (if (or (set? obj)
            (sequential? obj)
            (array? obj)
            (map? obj)
            (instance? java.util.Collection obj))
        (m/sp (str-inline-coll obj user-handlers))
        (-pretty-printer obj)))))

;; A vector is taken as a full route path; any other href is wrapped as a relative step from the
;; current route.
(defn relativize-link-path [symbolic-link-href]
  (if (vector? symbolic-link-href) symbolic-link-href ['. [symbolic-link-href]]))

;; Looks a symbol up in the exported Electric functions, giving fallback when it is not exported.
(e/defn Resolve [fq-sym fallback]
  (get e/*exports* fq-sym fallback))

(e/defn DefaultColumnHeaderTooltip [object edgeT value]
  (e/server (str (hfql/describe-formatted edgeT))))

;; Yields nil unless *tooltip-fn* is bound to a function.
(e/defn FnTooltip {::e/export true} [entity edge value]
  (e/server (when *tooltip-fn* (*tooltip-fn* entity edge value))))

(e/defn HrefCell
  "Render a string value as an external hyperlink (<a href=... target=_blank>).
   Use via ::hfql/Render metadata on URL-valued fields in sitemaps."
  {::e/export true}
  [_object _edgeT value]
  (e/client
    (dom/a (dom/props {:href value :target "_blank" :rel "noopener"})
      (dom/text value))))

;; An unexported ident falls back to DefaultColumnHeaderTooltip for column headers and to a no-op
;; otherwise. The tooltip is computed only while hovered, and not-empty turns "" into nil so no
;; empty attribute is set.
(e/defn RenderTooltip* [tooltip-ident object edgeT value]
  (let [tooltip-sym (ana/unquote* tooltip-ident)
        Tooltip (Resolve tooltip-sym (get {::hfql/ColumnHeaderTooltip DefaultColumnHeaderTooltip} tooltip-ident (e/fn [_ _ _])))
        hover? (dom/Mouse-over?)]
    (dom/props {:data-tooltip (e/Reconcile
                                (when hover?
                                  (not-empty (Tooltip object edgeT value))))})))

(e/declare ^:dynamic Render)
(e/declare ^:dynamic *rowT)

;; Lookup order: the edge's metadata for this kind, then the row's metadata, then the kind ident
;; itself.
(e/defn RenderTooltip [tooltip-kind-ident object edgeT value]
  (RenderTooltip* (get ((glitch-guard (comp extract meta)) edgeT) tooltip-kind-ident
                    (get ((glitch-guard (comp extract meta)) *rowT) tooltip-kind-ident tooltip-kind-ident))
    object edgeT value))

;; Vectors are templated segment by segment, keeping .., / and . literally; other collections have
;; denv keys replaced; scalars are swapped when denv has them. Example: with denv {% 42}, [.. (user
;; %)] becomes [.. (user 42)].
(defn template-link [denv symbolic-link]
  (let [path-elements '#{.. / .}]
    (cond
      (vector? symbolic-link) (mapv
                                (fn [path-segment] (if (path-elements path-segment)
                                                     path-segment
                                                     (template-link denv path-segment)))
                                symbolic-link)
      (coll? symbolic-link) (replace denv symbolic-link)
      :else (get denv symbolic-link symbolic-link))))

;; % binds the row object's identity, the edge's symbolic name binds the value's identity, and %v
;; binds that identity or the raw value when it has none.
(defn- link-href [object edgeT value]
  (if-let [symbolic-link-href (ana/unquote* (:hyperfiddle.hfql2/link ((glitch-guard (comp extract meta)) edgeT)))]
    (let [denv {'% (hfql/identify object)
                (hfql/symbolic-edge edgeT) (hfql/identify value)
                '%v (or (hfql/identify value) value)}]
      (template-link denv symbolic-link-href))
    nil))

(e/declare ^:dynamic *error*)

(e/defn DefaultCellRenderer [object edgeT value]
  ; on error, render the error instead of the value
  (let [value (or (some-> *error* ex-message not-empty) (some-> *error* type) value)]
    (RenderTooltip ::hfql/Tooltip object edgeT value)
    (let [either-rendered (e/Task (pretty-printer value *server-pretty))
          rendered (either #(str (pr-str (type %)) ". " (ex-message %)) identity either-rendered)]
      ;; Nil rather than false, so the attribute is absent on cells without errors.
      (dom/props {:data-error (or (some? *error*) nil)})
      (e/Reconcile
        (let [href (link-href object edgeT value)]
          ;; The link-or-text branch is keyed on whether href exists, passed through
          ;; Swallow-empty-diffs.
          (if (Swallow-empty-diffs (some? href))
            (router/Link (relativize-link-path href) (e/fn [] (dom/text rendered)))
            (dom/text rendered)))))))

;; Render is bound to DefaultCellRenderer so a custom renderer can call Render to fall back. Both
;; either arguments are unwrapped to their inner value, left or right alike, and any left payload
;; from either-value becomes *error*.
(e/defn RenderCell [either-object edgeT either-value]
  (binding [Render DefaultCellRenderer
            *error* (from-left nil either-value)]
    (e/Reconcile
      (e/$ (Resolve (ana/unquote* (:hyperfiddle.hfql2/Render ((glitch-guard (comp extract meta)) edgeT))) Render)
        ((glitch-guard some? either identity identity) either-object)
        edgeT
        ((glitch-guard some? either identity identity) either-value)))))

;; Many-valued, recursion-end and recursion-point steps are used as they are; otherwise the first
;; child step is used, or the step itself when there is none.
(defn- get-leafT [stepT]
  (or (and (hfql/multiplicity-many? stepT) stepT)
    (and (hfql/recursion-end?! stepT) stepT)
    (and (hfql/recursion-point? stepT) stepT)
    (first (unwrap stepT))
    stepT))

(e/defn Render [object edge value] (RenderCell object edge value))

;; Both values are computed off the reactive thread; a nil stepT yields ::empty-cell, which prints
;; blank.
(e/defn Render* [stepT]
  (Render (e/Offload #((glitch-guard hfql/value-at-point) stepT))
    stepT
    (e/Offload #(if stepT ; stepT may be nil
                  (fmap original-object (hfql/nav* (get-leafT stepT)))
                  (right ::empty-cell)))))

;; Truncated once the count reaches the limit. Examples: (format-count 42 10000 true) gives "42
;; entries"; (format-count 10000 10000 false) gives "≥10000 items · truncated".
(defn format-count "Count badge, e.g. '(42 entries)' or '(≥10000 items · truncated)'.
   associative? controls the noun: true → 'entries', false → 'items'."
  [coll-count COLLECTION-LIMIT associative?]
  {:pre [(number? coll-count) (number? COLLECTION-LIMIT)], :post [(string? %)]}
  (#?(:clj debug-exceptions :cljs do) `format-count
    (let [truncated? (>= coll-count COLLECTION-LIMIT)
          noun (if associative? "entries" "items")]
      #?(:clj  (cl-format nil "~:[~;≥~]~d ~a~:[~; · truncated~]" truncated? coll-count noun truncated?)
         :cljs (cond truncated? (str "≥" coll-count " " noun " · truncated")
                     :else      (str/join " " [coll-count noun]))))))

(defn format-collection-count [coll-count COLLECTION-LIMIT] (format-count coll-count COLLECTION-LIMIT false)) ; "items" noun
(defn format-map-entries-count [coll-count COLLECTION-LIMIT] (format-count coll-count COLLECTION-LIMIT true)) ; "entries" noun

;; Drops the object entry and prints with length and depth limits; nil or empty metadata gives nil.
(defn format-query-meta [query-meta]
  (some-> query-meta not-empty (dissoc :hyperfiddle.hfql2.protocols/obj) (strx/pprint-str :print-length 10 :print-level 15)))

;; A blank description becomes nil so no tooltip is set.
(defn- table-title-tooltip-content [stepT]
  {:post [(or (string? %) (nil? %))]}
  (if stepT
    (->> (hfql/describe-formatted stepT) strx/blank->nil)
    nil))

#?(:clj (defn- render-step-title [stepT *parent-selection-symbolic]
  (selection2/point-symbolic-name stepT *parent-selection-symbolic)))

(e/defn Step-Title [stepT]
  (dom/span (dom/props {:class "title"})
    ;; A failing description is logged and yields no tooltip rather than breaking the title.
    (dom/props {:data-tooltip (e/server (try (table-title-tooltip-content stepT) (catch Throwable t (log/warn logger "table-title-tooltip-content failed" t) nil)))})
    (dom/text (e/server (render-step-title stepT selection/*parent-selection-symbolic)))))
