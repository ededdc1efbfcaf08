(ns ^{:doc "State monad — stateful computation that threads mutable state.
   https://hackage.haskell.org/package/mtl/docs/Control-Monad-State-Lazy.html

   In Haskell: newtype State s a = State { runState :: s -> (a, s) }

   State s a wraps a function `s → (a, s)` that takes a state, computes a
   value `a`, and produces a (possibly updated) state. This is the monad
   for purely functional state threading.

   ── Dual of Store ──
   State is the monadic dual of the Store comonad:
     Store s a ≅ (s → a, s)    — a focus function + position (read)
     State s a ≅ s → (a, s)    — a state transformer (read+write)

   The duality:
     Store.extract   ↔  State.return     — observe / inject
     Store.extend    ↔  State.bind       — spread / sequence
     Store.pos       ↔  State.get        — read position/state
     Store.seek      ↔  State.put        — set position/state
     Store.peek      ↔  State.gets       — read at / read via
     Store.seeks     ↔  State.modify     — move by / transform by

   This duality is the foundation of the Query/Form bijection:
   HFQLT uses CofreeT [] Store — comonadic observation.
   Form  uses FreeT  [] State — monadic construction.
   The Pairing between Store and State enables `zap` to walk both in lockstep.

   Laws (in Clojure syntax):
     Functor:
       (evalState (fmap identity sa) s)         = (evalState sa s)         — identity
       (evalState (fmap (comp f g) sa) s)       = (evalState (fmap f (fmap g sa)) s)  — composition

     Monad:
       (runState (bind (return a) k) s)         = (runState (k a) s)      — left identity
       (runState (bind m return) s)             = (runState m s)          — right identity
       (runState (bind (bind m k) h) s)         = (runState (bind m (fn [a] (bind (k a) h))) s) — associativity

     MonadState:
       (execState (bind (get) put) s)           = s                       — get-put
       (evalState (>> (put s) (get)) s0)        = s                       — put-get
       (execState (>> (put s1) (put s2)) s0)    = s2                      — put-put

   Instances in this file:
     Functor, Applicative, Monad.
   Protocol: MonadState with get, put, modify, gets.
   API: runState, evalState, execState.

   Derivable (not separately implemented — use fmap/bind directly):
     mapState  :: ((a, s) -> (b, s)) -> State s a -> State s b — same as State (f . runState sa).
     withState :: (s -> s) -> State s a -> State s a — same as State (runState sa . f).

   Not implemented:
     StateT / mapStateT / withStateT — monad transformer stack.
       Our library uses explicit type wrapping rather than transformer composition.

   ── Context requirements ──
   pure/return need ap/*context* bound to State. Use (ap/with-context State ...).
   bind binds ap/*context* internally (same pattern as Reader)."}
  hyperfiddle.ct.state
  (:refer-clojure :exclude [get])
  (:require [hyperfiddle.ct.function :refer [id const dot]]
            [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.applicative :as ap :refer [Applicative pure fapply]]
            [hyperfiddle.ct.monad :refer [>>= >> Monad return]]
            [hyperfiddle.ct.clojure-helpers :refer [curry]]
            [hyperfiddle.rcf :refer [tests]]))

;; The receiver of each method is used only for dispatch: get and put below pass a placeholder
;; State whose function is never called.
(defprotocol MonadState
  "https://hackage.haskell.org/package/mtl/docs/Control-Monad-State-Class.html
   Monads with readable/writable state.

   get    — read the current state
   put    — replace the state entirely
   modify — transform the state by a function
   gets   — read a projection of the state"
  (-get [_] "get :: State s s — return the current state as the value")
  (-put [_ s] "put :: s → State s () — replace the state, return nil"))

(declare runState)

;; f must return a two-element vector, because every method below destructures its result as [value
;; state].
(deftype State [f]
         #?@(:clj
             [Object
              (toString [_] (str "#" `State "[...]"))
              ; equality and hash follow the identity of the wrapped function
              (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash `State) (System/identityHashCode f)))
              (equals [_ other] (and (instance? State other) (identical? f (.-f ^State other))))])
         Applicative
         ;; mf runs first and mx then sees the state mf left. For example, if mf maps 0 to [inc 1]
         ;; and mx is get, the state 1 flows through to give [2 1].
         (-fapply [mf mx]
                  (State. (fn [s]
                            (let [[g s'] ((.-f mf) s)
                                  [x s''] ((.-f mx) s')]
                              [(g x) s''])))) ; fixme what is the type of s'' ?
         MonadState
         ;; Both the receiver and the incoming state are ignored: the result always ends with s'
         ;; and carries nil as its value.
         (-put [s s']
               (State. (fn [_s] [nil s'])))
         ;; Value and state are the same object, e.g. run on 7 it gives [7 7].
         (-get [_]
               (State. (fn [s] [s s])))
         Monad
         ;; f runs first and its value picks the next computation. k must return a State, because
         ;; its .-f is read directly and then applied to the state f produced.
         (-bind [_ k]
                (State. (fn [s]
                          ;; The binding covers running f, calling k and running k's result, so a
                          ;; return or pure anywhere inside k dispatches to State.
                          (binding [ap/*context* State] ; specifies return of monad
                            (let [[a s'] (f s)]
                              ((.-f (k a)) s'))))))
         Functor
         ;; Only the value changes and the state passes through untouched, e.g. mapping inc over
         ;; get run on 5 gives [6 5].
         (-fmap [_ g]
                (State. (fn [s]
                          (let [[a s'] (f s)]
                            [(g a) s'])))))

#?(:clj  (defmethod print-method hyperfiddle.ct.state.State [v w] (.write w (.toString v)) nil)
   :cljs (extend-type hyperfiddle.ct.state.State
           IPrintWithWriter
           (-pr-writer [this writer opts] (-write writer (.toString this)))))

(defn state
  "Smart constructor for State. Validates that f is a function.
   state :: (s -> (a, s)) -> State s a
   WHY: (->State nil) produces an NPE on runState. This constructor catches
   the error at creation time with a clear message."
  [f]
  ;; The check happens once, at construction. Any value for which ifn? is true is accepted.
  (if (ifn? f)
    (State. f)
    (throw (ex-info (str "State requires a function (s -> [a, s]), got " (type f))
                    {:type (type f)}))))

;; Pairs the value with the unchanged state, so (runState (pure 1) :s) gives [1 :s].
(defmethod ap/-pure State [a] (State. (fn [s] [a s]))) ; return same as pure

(defn runState
  "runState :: State s a -> s -> (a, s)
   https://hackage.haskell.org/package/mtl/docs/Control-Monad-State-Lazy.html#v:runState
   Run a stateful computation with an initial state. Returns [value, final-state].

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [sa...] [^State sa s])}
  ;; Returns the raw pair that the wrapped function produced, without copying or checking it.
  ([^State sa s] ((.-f sa) s))
  ;; With one argument it returns a function that waits for the initial state.
  ([sa] #(runState sa %)))

(defn evalState
  "evalState :: State s a -> s -> a
   https://hackage.haskell.org/package/mtl/docs/Control-Monad-State-Lazy.html#v:evalState
   Run a stateful computation, return only the computed value (discard state).

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [sa...] [sa s])}
  ;; Takes the value slot of the pair, e.g. (evalState (gets inc) 1) is 2.
  ([sa s] (first (runState sa s)))
  ([sa] #(evalState sa %)))

(defn execState
  "execState :: State s a -> s -> s
   https://hackage.haskell.org/package/mtl/docs/Control-Monad-State-Lazy.html#v:execState
   Run a stateful computation, return only the final state (discard value).

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [sa...] [sa s])}
  ;; Takes the state slot of the pair, e.g. (execState (modify inc) 1) is 2.
  ([sa s] (second (runState sa s)))
  ([sa] #(execState sa %)))

;; The nil-wrapped State only selects the protocol implementation, and -get builds a fresh State.
(defn get
  "get :: State s s
   https://hackage.haskell.org/package/mtl/docs/Control-Monad-State-Class.html#v:get
   Return the current state as the computation's value."
  [] (-get (->State nil)))

;; Like get, this dispatches on a placeholder. For example, (execState (put 3) 0) is 3 whatever the
;; starting state.
(defn put {:curried true} [s]
  (-put (->State nil) s))

(defn modify
  "modify :: (s -> s) -> State s ()
   https://hackage.haskell.org/package/mtl/docs/Control-Monad-State-Class.html#v:modify
   Transform the current state by applying f. Returns nil as the value."
  [f]
  ;; f is applied exactly once per run, and the value slot is nil.
  (State. (fn [s] [nil (f s)])))

(defn gets
  "gets :: (s -> a) -> State s a
   https://hackage.haskell.org/package/mtl/docs/Control-Monad-State-Class.html#v:gets
   Read a projection of the state. Equivalent to (fmap f get)."
  [f]
  ;; The state passes through unchanged, e.g. (gets :a) run on {:a 1} gives [1 {:a 1}].
  (State. (fn [s] [(f s) s])))

;; ── MonadState laws ──────────────────────────────────────────────────────

(defn get-put-law "get-put: reading the state then writing it back is a no-op.
   (execState (bind (get) put) s) = s"
  [s] (= (execState (>>= (get) put) s) s))

;; >> discards put's nil value, so the result is whatever get reads after the write.
(defn put-get-law "put-get: writing s then reading gives back s.
   (evalState (>> (put s) (get)) s0) = s"
  [s s0] (= (evalState (>> (put s) (get)) s0) s))

;; The second put ignores the state the first one left, so only s2 remains.
(defn put-put-law "put-put: last write wins.
   (execState (>> (put s1) (put s2)) s0) = s2"
  [s1 s2 s0] (= (execState (>> (put s1) (put s2)) s0) s2))
