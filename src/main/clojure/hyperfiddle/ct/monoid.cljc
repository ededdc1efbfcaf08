;; Monoid: a Semigroup with an identity element. `mempty` has no value to dispatch on, so the
;; `-mempty` multimethod dispatches on the dynamic `*context*` (as applicative `pure` does), bound
;; from a value or type token by the 1-arity `mempty` or by callers that bind it themselves.
(ns hyperfiddle.ct.monoid
  "Monoid — https://hackage.haskell.org/package/base/docs/Data-Monoid.html
   Laws: (mappend (mempty) x) = x = (mappend x (mempty))."
  (:require [hyperfiddle.ct.semigroup :refer [<>]]))

(defprotocol Monoid
  (-mappend [a b] "mappend :: a -> a -> a"))

;; Any value may be a monoid; whether it has an identity is decided by the `-mempty` methods.
(extend-protocol Monoid
  #?(:clj Object :cljs default)
  (-mappend [a b] (<> a b)))

(def ^{:dynamic true :doc "Type-level token that `-mempty` dispatches on."} *context* ::unbound)
(def ^{:dynamic true :doc "Original value given for *context*, before inference."} *context-value* nil)

(defmulti -mempty "mempty :: Monoid a => a. Dispatches on *context*." (fn [& _] *context*))

(defmethod -mempty :default [& _]
  (if (= *context* ::unbound)
    (throw (ex-info "mempty: no monoid context bound. Use (mempty <value>) or bind monoid/*context*." {}))
    (throw (ex-info (str "mempty: no -mempty method registered for context " (pr-str *context*))
                    {:context *context*}))))

(defmethod -mempty #?(:clj clojure.lang.IPersistentVector :cljs PersistentVector) [] [])

(defn infer-monoidal-context
  "A registered -mempty dispatch key is kept, any other value becomes its type."
  [ctx] (if (contains? (methods -mempty) ctx) ctx (type ctx)))

(defn mempty
  "mempty :: Monoid a => a. 0-arity uses the bound *context*; 1-arity the type of the value given."
  ([] (-mempty))
  ([v] (binding [*context* (infer-monoidal-context v)
                 *context-value* v]
         (-mempty))))

(defn mappend
  "mappend :: Monoid a => a -> a -> a — the Semigroup operation."
  [a b] (-mappend a b))
