;; Monad: `bind` sequences a computation whose next step depends on the previous value. `return`
;; is applicative `pure` on the bound ap/*context*. bind checks the continuation's result with the
;; `valid-bind-return-value?` multimethod, which types register to reject results of another monad.
(ns hyperfiddle.ct.monad
  "Monad — https://hackage.haskell.org/package/base/docs/Control-Monad.html
   Laws: (bind (return a) k) = (k a), (bind m return) = m,
         (bind (bind m k) h) = (bind m (fn [x] (bind (k x) h)))."
  (:require [hyperfiddle.ct.applicative :as ap]
            [hyperfiddle.ct.functor :refer [Functor]]
            [hyperfiddle.ct.clojure-helpers :refer [ensure-superclass!]]))

(defprotocol Monad
  (-bind [ma a->mb] ">>= :: m a -> (a -> m b) -> m b"))
(ensure-superclass! Monad Functor)

(defmulti valid-bind-return-value?
  "Is mb an acceptable result for a continuation bound on ma? ma is a monadic value or a type
   token (a class dispatches as itself, anything else by its type). Unregistered types accept any."
  (fn [ma _mb] (if (class? ma) ma (type ma))))
(defmethod valid-bind-return-value? :default [_ _] true)

(defn bind
  ">>= :: Monad m => m a -> (a -> m b) -> m b"
  [ma a->mb]
  (let [mb (-bind ma a->mb)]
    (assert (valid-bind-return-value? ma mb)
            (str "bind: the continuation returned " (pr-str (type mb)) ", not a value of the monad " (pr-str (type ma))))
    mb))

(def ^{:doc ">>= aka bind"} >>= bind)

(defn >>
  ">> :: m a -> m b -> m b — sequence, discarding the first value."
  [ma mb] (bind ma (fn [_] mb)))

(defn return
  "return :: a -> m a — pure on the bound ap/*context*."
  [a] (ap/pure a))

(defmacro mlet
  "Monad comprehension: (mlet [x mx, y (f x)] body) = (bind mx (fn [x] (bind (f x) (fn [y] body))))."
  [bindings & body]
  (if-let [[sym mv & more] (seq bindings)]
    `(bind ~mv (fn [~sym] (mlet ~(vec more) ~@body)))
    `(do ~@body)))
