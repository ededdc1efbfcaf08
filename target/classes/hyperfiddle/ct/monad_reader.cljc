(ns ^{:doc "Reader monad \u2014 computations with access to a shared environment.
   https://hackage.haskell.org/package/mtl/docs/Control-Monad-Reader.html

   In Haskell: newtype Reader r a = Reader { runReader :: r -> a }
               class Monad m => MonadReader r m | m -> r where
                 ask   :: m r
                 local :: (r -> r) -> m a -> m a

   Reader wraps a function (r -> a) into a monad where:
   - `ask` reads the environment
   - `local` runs a computation with a modified environment
   - `reader` / `asks` lift a function on the environment into the monad

   \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550
   WHY READER EXISTS \u2014 when functions are already monadic
   \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550

   The function type ((->) r) IS a monad \u2014 monad.cljc extends Monad on Fn.
   So why wrap it? Because Clojure's protocol dispatch needs a distinct type.
   Without the wrapper, (pure 42) on a function returns (constantly 42) \u2014 the
   Reader monad's pure and the function monad's pure are identical, but they
   dispatch on different types. The Reader wrapper gives a named type for
   ap/*context* dispatch, making (ap/with-context Reader (pure 42)) produce
   a Reader, not a bare function.

   Categorically, Reader IS the Kleisli category of the ((->) r) functor.
   The wrapping is purely a dispatch mechanism \u2014 the mathematical content is
   the same as the function monad.

   Reader and Store are related via the ((->) r) \u22a3 ((,) r) adjunction at the
   type-constructor level. In this codebase, Store pairs with State (not
   Reader) \u2014 see pairing.cljc and state.cljc.

   \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550

   Context requirements:
   pure/return need ap/*context* bound to Reader. bind rebinds it internally.

   Instances: Functor, Applicative, Monad, MonadReader.

   Derivable (not separately implemented \u2014 use fmap/local directly):
     mapReader  :: (a -> b) -> Reader r a -> Reader r b \u2014 same as fmap.
     withReader :: (r' -> r) -> Reader r a -> Reader r' a \u2014 same as (flip local).
       In Haskell these exist for the untyped-looking convenience and for
       historical reasons. In Clojure, fmap and local are the canonical API.

   Not implemented:
     ReaderT / mapReaderT / withReaderT \u2014 monad transformer stack.
       Our library uses explicit type wrapping (Reader, Store) rather than
       transformer composition. Compose handles the Applicative case."}
  hyperfiddle.ct.monad-reader
  (:require [hyperfiddle.ct.function :refer [const flip id dot]]
            [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.applicative :as ap :refer [Applicative pure fapply]]
            [hyperfiddle.ct.monad :refer [>>= Monad return]]
            [hyperfiddle.ct.clojure-helpers :refer [curry]]
            [hyperfiddle.rcf :refer [tests]]))

;; The deftype methods call runReader, which is defined at the end, so it must be declared before
;; them.
(declare runReader)

;; Reader's -reader ignores its receiver, so the receiver only selects which implementation runs.
(defprotocol MonadReader
  (-reader [_ r->a] "reader :: (r -> a) -> m a")
  (-local  [ma r->r] "local :: (r -> r) -> m a -> m a"))

;; Every operation returns a new Reader around a new function, and no Reader is ever mutated.
(deftype Reader [f]
  Object
  ;; Printing never calls f, so it shows a fixed placeholder instead of a value.
  (toString [_] (str "#" `Reader "[...]"))
  ; identity of the wrapped function decides equality and hash
  (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash `Reader) (System/identityHashCode f)))
  ;; Equality follows function identity, not behaviour: (= (ask) (ask)) is true because both wrap
  ;; the same id, but two separate (fmap inc (ask)) calls each build a new comp and are unequal.
  (equals [_ other] (and (instance? Reader other) (identical? f (.-f ^Reader other))))

  Functor
  ;; a->b is applied to f's result, so (runReader (fmap inc (ask)) 5) gives 6.
  (-fmap [Ra a->b] (Reader. (comp a->b f)))

  Applicative
  ;; Both Readers receive the same environment r; Rga's function is applied to Rx's value.
  (-fapply [Rga Rx] (Reader. (fn [r]
                               (let [g (runReader Rga r)
                                     x (runReader Rx r)]
                                 (g x)))))

  Monad
  ;; Runs Rm with r, passes its value to a->Rb, then runs the returned Reader with the same r. The
  ;; binding matters because a->Rb executes only when the Reader is run, outside any binding that
  ;; was active when bind was called, so pure or return inside it would otherwise not produce a
  ;; Reader.
  (-bind [Rm a->Rb] (Reader. (fn [r] (binding [ap/*context* Reader] (runReader (a->Rb (runReader Rm r)) r)))))

  MonadReader
  (-reader [_ r->a] (Reader. r->a))
  ;; Only Ra sees the changed environment: (runReader (local #(* 2 %) (ask)) 5) gives 10, and other
  ;; steps of an enclosing bind chain still receive the original r.
  (-local  [Ra r->r] (Reader. (fn [r] (runReader Ra (r->r r))))))

;; Uses toString so the REPL prints the same placeholder.
(defmethod print-method Reader [v w] (.write ^java.io.Writer w (.toString ^Reader v)))

;; The result ignores its environment: with the context bound, (runReader (pure 42) :anything)
;; gives 42.
(defmethod ap/-pure Reader [a] (Reader. (constantly a)))

(defn local
  "local :: (r -> r) -> Reader r a -> Reader r a
   https://hackage.haskell.org/package/mtl/docs/Control-Monad-Reader.html#v:local
   Execute a Reader computation in a modified environment. The function r->r
   transforms the environment before the inner computation sees it.
   (runReader (local inc (ask)) 5) => 6

  Curried – arities with ... return a fn expecting the remaining args." {:curried true
                                                                          :arglists '(^{:curried true} [r->r...] [r->r Ra])}
  ;; The one-argument form returns a function that waits for the Reader, so local can be partially
  ;; applied and passed to fmap or comp.
  ([r->r]    (fn [Ra] (local r->r Ra)))
  ([r->r Ra] (-local Ra r->r)) )

(defn reader
  "reader :: (r -> a) -> Reader r a
   https://hackage.haskell.org/package/mtl/docs/Control-Monad-Reader.html#v:reader
   Lift a function on the environment into the Reader monad.
   (runReader (reader inc) 5) => 6"
  [r->a] (-reader (Reader. id) r->a))

(defn ask
  "ask :: Reader r r
   https://hackage.haskell.org/package/mtl/docs/Control-Monad-Reader.html#v:ask
   Read the environment. The identity Reader — returns the environment as-is.
   (runReader (ask) :env) => :env"
  [] (reader id))

(defn asks
  "asks :: (r -> a) -> Reader r a
   https://hackage.haskell.org/package/mtl/docs/Control-Monad-Reader.html#v:asks
   Read a projection of the environment. Alias for `reader`.
   (runReader (asks :name) {:name \"Alice\"}) => \"Alice\""
  [r->a] (reader r->a))

(defn runReader
  "runReader :: Reader r a -> r -> a
   1-arity: unwraps to the underlying function (useful for composition,
     e.g. (comp reader memoize-1) in the HFQL interpreter).
   2-arity: unwrap + apply in one step."
  ;; Returns the raw environment function, so callers can compose or memoize it outside the Reader
  ;; wrapper.
  ([Ra]   (.-f ^Reader Ra))
  ([Ra r] ((runReader Ra) r)))
