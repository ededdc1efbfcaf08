;; Helpers shared by the ct namespaces: `curry` turns an n-ary function into one that takes its
;; arguments one or several at a time, and `ensure-superclass!` makes every later extension of a
;; sub-protocol fail unless the extended type already satisfies its superclass protocol.
(ns hyperfiddle.ct.clojure-helpers)

(defn curry
  "Curry f of `arity` arguments: ((curry 3 f) a b c) = ((((curry 3 f) a) b) c) = (f a b c)."
  [arity f]
  (fn curried [& args]
    (if (>= (count args) arity)
      (apply f args)
      (curry (- arity (count args)) (apply partial f args)))))

#?(:clj
   (defn- satisfies-type? [protocol atype]
     (boolean (some #(extends? protocol %) (cons atype (supers atype))))))

(defn ensure-superclass!
  "Declare `super` a superclass of protocol `sub` (Haskell: class super => sub). Extending `sub` to
   a type that does not satisfy `super` then throws."
  [sub super]
  #?(:clj
     (add-watch (:var sub) ::superclass
       (fn [_ _ _ proto]
         (doseq [atype (keys (:impls proto))
                 :when (not (satisfies-type? super atype))]
           (throw (ex-info (str (:on proto) " requires " (:on super) ", which " atype " does not implement")
                           {:type atype :protocol (:on proto) :superclass (:on super)})))))
     :cljs nil)
  sub)
