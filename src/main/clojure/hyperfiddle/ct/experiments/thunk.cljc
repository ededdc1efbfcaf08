;; Builds deferred computations whose results are cached with no retention, hard retention, or weak
;; or soft references, chosen per thunk. thunk* stores the body function, a strategy keyword and a
;; one-slot object array. On extract, the slot's wrapper is dereferenced. If that yields nothing,
;; the body runs and its result, boxed in an Identity, is wrapped by the strategy's reference maker
;; and stored back in the slot. Binding *cache-override* to a non-nil value makes extract call the
;; body directly, and the Functor, Monad, Applicative and Semigroup operations build new thunks
;; with the same strategy.
(ns ^{:doc "Model a delayed value with customizable caching levels.
  `(thunk (prn \"hello\") 1)` produces a Thunk object printing \"hello\" and returning 1 on deref.

  The only difference with clojure's delay is the ability to customize caching strategy.

  Caching levels are as follow:
  - ::none : no caching \u2013 default \u2013 equivalent to (fn [] (prn \"hello\") 1).
  - ::hard : full caching \u2013 equivalent to (delay (prn \"hello\") 1).
  - ::weak : weak reference caching \u2013 on deref, the thunk body is run, its
    result is cached and made available to GC collection. Subsequent derefs will
    return the cached value immediately, without running the thunk body. After the
    GC reclaims the cached result, next deref will rerun body and cache the result
    again.
  - ::soft : soft reference caching \u2013 same behavior as ::weak after a GC clear. Akin to a LRU cache. JVM only.

  Two-layer caching design:

  Construction time \u2014 explicit parameter on thunk macro:
  (thunk body)            ; defaults to ::none
  (thunk ::weak body)     ; explicit strategy

  Call-time override \u2014 ambient, affects all derefs in scope:
  (binding [*cache-override* ::none]
    (deref t1)
    (deref t2))           ; both bypass cache

  Construction is always local and known \u2014 an explicit parameter eliminates
  lazy-seq hazards and test friction. Call-time override IS inherently ambient \u2014
  a dynamic var is the right tool because the override applies to whatever thunks
  are forced in scope.

  A thunk t can be forced in three equivalent ways:
  - (deref t)
  - (force-thunk t) - like clojure.core/force, will force thunks and non-thunk values will pass through.
  - (extract t) - alias for deref, Thunk is a comonad. Note comonad extract is
  supposed to be pure. It is up to the user to write pure code in thunks. When
  working with thunks as comonads, one should always assume the caching strategy
  is set to ::none.

  Thunk implements IFn (0-arity calls extract), so comp and fmap both
  compute (f (extract t)) lazily \u2014 they differ only in return type:
  - (comp inc (thunk 1))  ; returns a plain fn, thunk's own caching preserved
  - (fmap inc (thunk 1))  ; returns a new Thunk, caching the whole pipeline
  "}
  hyperfiddle.ct.experiments.thunk
  (:require [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.identity :refer [->Identity]]
            [hyperfiddle.ct.semigroup :refer [Semigroup -<>]]
            [hyperfiddle.ct.monoid :as monoid :refer [mempty]]
            [hyperfiddle.ct.applicative :as ap :refer [Applicative]]
            [hyperfiddle.ct.monad :refer [Monad]]
            [hyperfiddle.ct.comonad :refer [Comonad extract duplicate]]
            [hyperfiddle.rcf :refer [tests]])
  #?(:clj (:import (java.lang.ref SoftReference WeakReference))))

;; Any non-nil value, not only ::none, makes -extract bypass the cache, and the slot is then
;; neither read nor updated.
(def ^:dynamic *cache-override* nil)

;; The returned function wraps an object with make-ref and gives back an IDeref that applies getter
;; to that reference. For ::none the reference is nil, so deref always yields nil and the thunk
;; recomputes.
(defn cache-reference [make-ref getter]
  (fn [object]
    (let [ref (make-ref object)]
      (reify #?(:clj clojure.lang.IDeref :cljs IDeref)
        (#?(:clj deref, :cljs -deref) [this] (getter ref))))))

;; Each entry is a [make-ref getter] pair for cache-reference. ::hard keeps the object itself,
;; while weak and soft references return nil once collected, which -extract treats as a miss.
;; ::soft exists only on the JVM.
(def CACHE-STRATEGIES
  #?(:clj
     {::hard [identity identity]
      ::soft [#(SoftReference. %) #(.get %)]
      ::weak [#(WeakReference. %) #(.get %)]
      ::none [(constantly nil) identity]}
     :cljs
     {::hard [identity identity]
      ::weak [#(js/WeakRef. %) (fn deref [wref] (.deref wref))]
      ::none [(constantly nil) identity]}))

;; Strategies missing from the map find no pair here, which is why thunk* rejects them through its
;; precondition.
(defn get-cache-strategy [strategy]
  (apply cache-reference (get CACHE-STRATEGIES strategy)))

(declare thunk*)

(deftype Thunk
    [f cache-strategy ^objects !cache]
  #?@(:cljs [IPending
             ;; A thunk counts as realized only while the slot's wrapper derefs to non-nil. A
             ;; ::none thunk therefore never reports realized, and a weak thunk stops reporting
             ;; realized after collection.
             (-realized? [_] (let [g (aget !cache 0), o (if (nil? g) nil (deref g))]
                               (some? o)))
             IDeref (-deref [this] (extract this))])
  #?@(:clj [clojure.lang.IPending
            (isRealized [_] (let [g (aget !cache 0), o (if (nil? g) nil (deref g))]
                              (some? o)))
            clojure.lang.IDeref (deref [this] (extract this))
            clojure.lang.IFn (invoke [this] (extract this))]
      :cljs [IFn (-invoke [this] (extract this))])

  Functor
  ;; g is mapped over the raw body f, not the cached value, so the new thunk reruns f and keeps its
  ;; own cache.
  (-fmap [_ g]
    (thunk* cache-strategy (fmap g f)))
  Monad
  ;; This thunk is forced through its cache, then whatever a->mb returns is dereferenced, so a->mb
  ;; must return a derefable value.
  (-bind [this a->mb]
    (thunk* cache-strategy (fn [] (deref (a->mb (deref this))))))
  Applicative
  ;; This thunk must yield a function, which is applied to the forced value of Aa.
  (-fapply [this Aa]
    (thunk* cache-strategy (fn [] ((deref this) (deref Aa)))))
  Comonad
  (-extract [_]
    (if-not (nil? *cache-override*)
      (f)
      (let [cache-fn                  (get-cache-strategy cache-strategy)
            compute!                  (fn compute! []
                                        ;; Boxing the result in an Identity keeps a nil result
                                        ;; cacheable, because the cache then holds a non-nil object
                                        ;; that differs from a cleared reference.
                                        (let [computed (->Identity (f))]
                                          (aset !cache 0 (cache-fn computed))
                                          computed))
            cached-fn!                (fn cache! []
                                        ;; Cached thunks synchronize to ensure single execution of `f`.
                                        (if (= ::none cache-strategy)
                                          ;; With ::none the stored wrapper always derefs to nil,
                                          ;; so no lock is taken.
                                          (compute!)
                                          #?(:cljs (compute!) ; js is single threaded so we are sure to have exclusivity here — unless there is some yielding shenanigans between the two calls to !cache ref. Fingers crossed.
                                             ;; A thread that waited on the lock finds the value the other computed.
                                             :clj (locking !cache (or (some-> (aget !cache 0) deref) (compute!))))))]
        ;; An empty slot (first call) and a wrapper that derefs to nil (::none, or a collected
        ;; reference) both lead to recomputation. On a hit, extract unwraps the cached Identity.
        (extract
          #?(:cljs (if-let [g (aget !cache 0)]
                     (if-let [cached-result (deref g)]
                       cached-result
                       (cached-fn!))
                     (cached-fn!))
             :clj (if-let [ref (aget !cache 0)]
                    (if-some [object (deref ref)]
                      object
                      (cached-fn!))
                    (cached-fn!)))))))
  ;; The new thunk starts with an empty cache, and its body returns this thunk itself, not its
  ;; value.
  (-duplicate [this]
    (Thunk. (fn [] this) cache-strategy (object-array 1)))
  (-extend [this k]
    (fmap k (duplicate this)))
  Semigroup
  ;; Both thunks are forced and their values combined with -<>, lazily inside a new thunk.
  (-<> [this b]
    (thunk* cache-strategy (fn [] (-<> (deref this) (deref b))))))

(defn thunk*
  [cache-strategy f]
  {:pre [(contains? CACHE-STRATEGIES cache-strategy)]}
  ;; Each thunk gets its own one-slot array, so no two thunks share a cache.
  (->Thunk f cache-strategy (object-array 1)))

;; A pure value is already known, so the thunk uses ::none and skips caching.
(defmethod ap/-pure Thunk [x] (thunk* ::none (fn [] x)))

(defmethod monoid/-mempty Thunk []
  (throw (ex-info (str "Due to the lack of static types in Clojure, computing the identity"
                       " element of a Thunk requires peeking at the value inside it, and thus"
                       " forcing it. This is undesirable. Please use `(thunk (mempty <context>))`"
                       " directly.") {})))

(defn thunk? [object]
  (instance? Thunk object))

;; The keyword test is syntactic. For example, (thunk :a) takes :a as the strategy with an empty
;; body, and the precondition in thunk* then fails.
(defmacro thunk
  [& body]
  ;; A leading keyword selects the cache strategy, defaulting to ::none.
  (let [[strategy & body] (if (keyword? (first body)) body (cons ::none body))]
    `(thunk* ~strategy (fn [] ~@body))))

;; Non-thunk values, including nil, are returned unchanged.
(defn force-thunk
  [object]
  #?(:cljs (if-not (thunk? object) object (extract object))
     :clj  (if (thunk? object) (extract object) object)))
