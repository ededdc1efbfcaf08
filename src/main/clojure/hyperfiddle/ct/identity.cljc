;; Identity: the trivial wrapper, used as the base monad of Free and as the effect of `over`.
(ns hyperfiddle.ct.identity
  "Identity — https://hackage.haskell.org/package/base/docs/Data-Functor-Identity.html"
  (:require [hyperfiddle.ct.functor :refer [Functor]]
            [hyperfiddle.ct.applicative :as ap :refer [Applicative]]
            [hyperfiddle.ct.monad :refer [Monad]]
            [hyperfiddle.ct.comonad :refer [Comonad]]))

(deftype Identity [a]
  Object
  (toString [_] (str "#" `Identity [a]))
  (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash `Identity) (hash a)))
  (equals [_ other] (and (instance? Identity other) (= a (.-a ^Identity other))))
  Functor
  (-fmap [_ f] (Identity. (f a)))
  Applicative
  ;; The held value must be a function and is applied to fa's value, e.g. Identity of inc over
  ;; Identity of 1 gives Identity of 2.
  (-fapply [_ fa] (Identity. (a (.-a ^Identity fa))))
  Monad
  (-bind [_ k] (binding [ap/*context* Identity] (k a)))
  Comonad
  (-extract [_] a)
  (-duplicate [this] (Identity. this))
  ;; k receives the whole wrapper, not only its value.
  (-extend [this k] (Identity. (k this))))

#?(:clj (defmethod print-method Identity [v ^java.io.Writer w] (.write w (.toString ^Identity v))))

(defmethod ap/-pure Identity [a] (Identity. a))

(defn runIdentity ":: Identity a -> a" [^Identity ia] (.-a ia))
