(ns ^{:doc "Free monad transformer \u2014 decision trees over an effect monad.
   https://hackage.haskell.org/package/free/docs/Control-Monad-Trans-Free.html
   https://hackage.haskell.org/package/free/docs/Control-Monad-Free.html

   In Haskell:
     data FreeF f a b = Pure a | Free (f b)
     newtype FreeT f m a = FreeT { runFreeT :: m (FreeF f a (FreeT f m a)) }
     type Free f a = FreeT f Identity a

   \u2500\u2500 Dual of Cofree \u2500\u2500
   Cofree annotates every node of an f-shaped tree with a label:
     CofreeF f a b \u2245 (a, f b)       \u2014 product: annotation AND children
     CofreeT f w a \u2245 w (CofreeF ...) \u2014 comonad wrapping one layer

   Free offers a choice at every node \u2014 stop or continue:
     FreeF f a b \u2245 Either a (f b)    \u2014 coproduct: done OR continue
     FreeT f m a \u2245 m (FreeF ...)     \u2014 monad wrapping one layer

   CofreeF is a product (always both). FreeF is a coproduct (one or the other).
   This is the fundamental duality: observation (Cofree) vs construction (Free).

   \u2500\u2500 Connection to the Query/Form duality \u2500\u2500
   HFQLT (query) = CofreeT [] Store Value \u2014 every node has a value AND children.
   Form  (edits) = FreeT  [] State Value \u2014 every node is a value OR has children.

   For mult-1 (finite, no collections) query trees, this duality collapses into
   an isomorphism: finite trees are both the greatest and least fixpoints.
   Leaves are PureF (value, no children). Branches are FreeF (children, value
   derived from children). The bijection zap walks both trees in lockstep.

   \u2500\u2500 FreeF base functor \u2500\u2500
   Two constructors under the IFreeBase protocol:
     PureF a     \u2014 computation finished with value a (leaf)
     FreeF (f b) \u2014 one more step of computation with f-shaped continuation (branch)

   Functor (in b):  fmap g (PureF a)  = PureF a   (leaf is inert)
                    fmap g (FreeF fb) = FreeF (fmap g fb)  (recurse through f)
   Bifunctor:       bimap g h (PureF a)  = PureF (g a)
                    bimap g h (FreeF fb) = FreeF (fmap h fb)
   Case analysis:   freeF on-pure on-free ff  (like `either` for Either)

   \u2500\u2500 FreeT transformer \u2500\u2500
   FreeT wraps m (FreeF f a (FreeT f m a)). The base monad m provides the
   effect layer; FreeF provides the choice structure.

   Monad bind threads through m, case-analyzes FreeF:
     PureF a  \u2192 apply continuation (Kleisli arrow) to a
     FreeF fb \u2192 wrap recursion back into m via return

   \u2500\u2500 m-ctx field \u2500\u2500
   Clojure lacks type inference, so FreeT carries an explicit m-ctx type token
   for the base monad. This enables pure/return to dispatch correctly when
   creating new m values. Follows the ComposeCtx pattern from compose.cljc.
   The m-ctx field is ignored in equality and hashing \u2014 it is a type descriptor,
   not data.

   \u2500\u2500 MonadFree \u2500\u2500
   wrap :: f (FreeT f m a) -> FreeT f m a
   Embeds one f-layer into the free monad. Dual of ComonadCofree's unwrap.
   unwrap peels a layer off Cofree; wrap adds a layer onto Free.

   Instances in this file:
     PureF:  IFreeBase, Functor (in b \u2014 no-op), Bifunctor
     FreeF:  IFreeBase, Functor (in b \u2014 through f), Bifunctor
     FreeT:  Functor, Applicative, Monad
   MonadFree protocol (wrap as standalone fn, not inline on FreeT)

   NOT implemented:
     Foldable, Traversable for FreeT \u2014 complex for transformers, deferred.
     hoistFreeT \u2014 requires propagating new m-ctx, deferred.
     Applicative for FreeT via ap \u2014 derived from Monad instead."}
  hyperfiddle.ct.free
  (:require [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.bifunctor :refer [Bifunctor bimap]]
            [hyperfiddle.ct.applicative :as ap :refer [Applicative fapply pure]]
            [hyperfiddle.ct.monad :as monad :refer [Monad bind return >>=]]
            [hyperfiddle.ct.identity :refer [->Identity runIdentity]]
            [hyperfiddle.ct.function :refer [id]]
            [hyperfiddle.ct.state :refer [->State runState]]
            [hyperfiddle.ct.clojure-helpers :refer [curry]]
            [hyperfiddle.rcf :refer [tests]])
  (:import (hyperfiddle.ct.identity Identity)
           (hyperfiddle.ct.state State)))

;;; ═══════════════════════════════════════════════════════════════════
;;; FreeF base functor
;;; ═══════════════════════════════════════════════════════════════════

(defprotocol IFreeBase
  "Discriminate between the two constructors of the free base functor.
   PureF = done (leaf). FreeF = continue (branch)."
  ;; Each constructor answers with a constant. `freeF`, FreeT's bind, `iterT` and `iter` test only
  ;; `pure-f?` and then read the field through a type hint, so any value answering false there is
  ;; treated as a FreeF.
  (pure-f? [this] "Is this a PureF (computation finished)?")
  (free-f? [this] "Is this a FreeF (one more step)?"))

;; Equality and hashing look only at the payload `a`. The hash mixes in the qualified symbol
;; `PureF`, so it is not simply the payload's hash. The ClojureScript `set!` forms below mark the
;; prototype so that protocol checks on PureF succeed.
(deftype PureF [a]
  ;; PureF v = computation finished with value v.
  ;; In Haskell: Pure a.
  ;; Leaf node — no continuation, f is not involved.
  ;;
  ;; Functor (in b): fmap has nothing to map — the b parameter
  ;; does not appear (it lives inside f, and PureF contains no f).
  ;;
  ;; Bifunctor: bimap g h (PureF a) = PureF (g a)
  ;; Maps the a parameter. h is irrelevant (b is phantom here).
  #?(:cljs IEquiv)
  #?(:cljs (-equiv [this other] (and (instance? PureF other) (= a (.-a ^PureF other)))))
  IFreeBase
  (pure-f? [this] true)
  (free-f? [this] false)
  #?(:clj Object :cljs IPrintWithWriter)
  #?(:clj  (toString [this] (str "#PureF[" (pr-str a) "]"))
     :cljs (-pr-writer [o writer _opts] (-write writer (str "#PureF[" (pr-str a) "]"))))
  #?(:clj (hashCode [this] (clojure.lang.Murmur3/mixCollHash (hash `PureF) (hash a))))
  #?(:clj (equals [this other] (and (instance? PureF other) (= a (.a ^PureF other)))))
  Bifunctor
  ;; Only `g` is called, and it receives the stored value. `h` is never invoked: for example,
  ;; `bimap inc anything (PureF 42)` gives `PureF 43`.
  (-bimap [this g h] (PureF. (g a)))
  Functor
  ;; Returns the very same instance, so `(fmap inc p)` is `p` itself, which the test near the end
  ;; relies on.
  (-fmap [this f] this))

#?(:clj (defmethod print-method PureF [v ^java.io.Writer w] (.write w (.toString ^PureF v))))

#?(:cljs (set! (. PureF -prototype -hyperfiddle$ct$functor$Functor$) true))
#?(:cljs (set! (. PureF -prototype -hyperfiddle$ct$bifunctor$Bifunctor$) true))
#?(:cljs (set! (. PureF -prototype -hyperfiddle$ct$free$IFreeBase$) true))

;; Equality and hashing go through `fb`. The JVM `toString` prints a tail count only when `fb` is
;; `counted?`, so printing never walks a lazy `fb`; the ClojureScript printer never looks inside.
(deftype FreeF [fb]
  ;; FreeF fb = one more computation step.
  ;; In Haskell: Free (fb) where fb :: f b.
  ;; Branch node — contains an f-shaped structure of continuations.
  ;;
  ;; Functor (in b): fmap descends through f via fmap, applying g
  ;; at every leaf computation.
  ;;
  ;; Bifunctor: bimap g h (FreeF fb) = FreeF (fmap h fb)
  ;; Only the b parameter varies here (a is phantom — PureF holds it).
  #?(:cljs IEquiv)
  #?(:cljs (-equiv [this other] (and (instance? FreeF other) (= fb (.-fb ^FreeF other)))))
  IFreeBase
  (pure-f? [this] false)
  (free-f? [this] true)
  #?(:clj Object :cljs IPrintWithWriter)
  #?(:clj  (toString [this] (str "#FreeF[" (if (counted? fb) (str (count fb) " tails") "...") "]"))
     :cljs (-pr-writer [o writer _opts] (-write writer (str "#FreeF")))) ; fb may be infinite
  #?(:clj (hashCode [this] (clojure.lang.Murmur3/mixCollHash (hash `FreeF) (hash fb))))
  #?(:clj (equals [this other] (and (instance? FreeF other) (= fb (.fb ^FreeF other)))))
  Bifunctor
  ;; Only `h` is used, and it is mapped over `fb` through fb's own Functor instance; `g` has
  ;; nothing to act on. Example: `bimap inc inc (FreeF [1 2 3])` gives `FreeF [2 3 4]`.
  (-bimap [this g h] (FreeF. (fmap h fb)))
  ;; bimap assumes the base functor f is itself a Functor.
  ;; Standard assumption in free monads.
  Functor
  ;; Same result as `-bimap` with `h` = `g`: `fmap inc (FreeF [1 2 3])` gives `FreeF [2 3 4]`. The
  ;; functor's own fmap decides how `g` reaches each element.
  (-fmap [this g] (FreeF. (fmap g fb))))

#?(:clj (defmethod print-method FreeF [v ^java.io.Writer w] (.write w (.toString ^FreeF v))))

#?(:cljs (set! (. FreeF -prototype -hyperfiddle$ct$functor$Functor$) true))
#?(:cljs (set! (. FreeF -prototype -hyperfiddle$ct$bifunctor$Bifunctor$) true))
#?(:cljs (set! (. FreeF -prototype -hyperfiddle$ct$free$IFreeBase$) true))

(defn freeF
  "freeF :: (a -> r) -> (f b -> r) -> FreeF f a b -> r
   https://hackage.haskell.org/package/free/docs/Control-Monad-Trans-Free.html#v:iterT
   Case analysis on FreeF. Analogous to `either` for Either.
   on-pure receives the value a from PureF.
   on-free receives the continuation f b from FreeF.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [on-pure...] ^{:curried true} [on-pure on-free...] [on-pure on-free ff])
   :curried  true}
  ;; Dispatch uses `pure-f?` alone, then reads the field directly. For example, `(freeF inc count
  ;; (PureF 42))` gives 43, and `(freeF inc count (FreeF [1 2 3]))` gives 3.
  ([on-pure on-free ff]
   (if (pure-f? ff)
     (on-pure (.-a ^PureF ff))
     (on-free (.-fb ^FreeF ff))))
  ;; Two handlers given: returns a function that waits for the layer.
  ([on-pure on-free] (fn [ff] (freeF on-pure on-free ff)))
  ;; One handler given: the returned function takes either `on-free` and the layer together,
  ;; applying at once, or just `on-free`, returning a function that still waits for the layer.
  ([on-pure] (fn
               ([on-free ff] (freeF on-pure on-free ff))
               ([on-free] (freeF on-pure on-free)))))

;;; ═══════════════════════════════════════════════════════════════════
;;; FreeT transformer
;;; ═══════════════════════════════════════════════════════════════════

(defprotocol IFreeT
  (-runFreeT [this] "runFreeT :: FreeT f m a -> m (FreeF f a (FreeT f m a))
     Access the underlying monad wrapping one FreeF layer."))

;; Wraps the base monad's token so that FreeT can act as an applicative context of its own. The
;; ClojureScript `set!` marks it as a ContextToken, and the `ap/-pure` method below is registered
;; for this type. Two FreeTCtx values are equal when their `m-ctx` values are equal.
(deftype FreeTCtx [m-ctx]
  #?(:clj Object :cljs IPrintWithWriter)
  #?(:clj  (toString [this] (str "#FreeTCtx[" (pr-str m-ctx) "]"))
     :cljs (-pr-writer [o writer _opts] (-write writer (str "#FreeTCtx[" (pr-str m-ctx) "]"))))
  #?(:clj (hashCode [this] (clojure.lang.Murmur3/mixCollHash (hash `FreeTCtx) (hash m-ctx))))
  #?(:clj (equals [this other] (and (instance? FreeTCtx other) (= m-ctx (.m-ctx ^FreeTCtx other))))))

#?(:clj (defmethod print-method FreeTCtx [v ^java.io.Writer w] (.write w (.toString ^FreeTCtx v))))

#?(:cljs (set! (. FreeTCtx -prototype -hyperfiddle$ct$applicative$ContextToken$) true))

;; Metadata is carried through `withMeta`, `fmap` and bind. Values built by the `-pure` method and
;; by `wrap` start with nil metadata. Hashing mixes in only `inner`.
(deftype FreeT [inner m-ctx _meta]
  ;; Monad transformer that stacks the free (choice) structure on top of m (effect).
  ;;
  ;; Unlike ReaderT/WriterT/StateT, the base monad m appears only INSIDE,
  ;; wrapping one FreeF layer at a time. The free structure is the stable
  ;; skeleton (f-shaped tree); m adds an effect at each node.
  ;;
  ;; inner: m (FreeF f a (FreeT f m a)) — the slot.
  ;;   In Haskell: FreeT (m computation) where computation :: FreeF f a (FreeT f m a).
  ;;   m tells us HOW one layer of choice behaves (logging, state, errors, etc).
  ;;
  ;; m-ctx: type token for the base monad m.
  ;;   Clojure lacks type inference, so pure/return cannot infer which m to use.
  ;;   m-ctx is used internally via *context-value* to dispatch to the correct
  ;;   monad implementation when creating new m values (PureF embedding, continuation).
  ;;
  ;; runFreeT ft — access the wrapped m value.
  ;;
  ;; Functor:      fmap g = bimap g (fmap g) — map a through layers, descend into f
  ;; Applicative:  fapply below; pure via the ap/-pure method on FreeTCtx
  ;; Monad:        bind — thread through m at every layer
  #?(:cljs IEquiv)
  #?(:cljs (-equiv [this other] (and (instance? FreeT other) (= inner (.-inner ^FreeT other))))) ; m-ctx excluded
  IFreeT
  ;; Returns the stored base-monad value as is; `m-ctx` and metadata are not part of it.
  (-runFreeT [this] inner)
  #?(:clj Object :cljs IPrintWithWriter)
  #?(:clj  (toString [this] "#FreeT[...]")
     :cljs (-pr-writer [o writer _opts] (-write writer "#FreeT[...]"))) ; inner is m of FreeF — too complex to print
  #?(:clj (hashCode [this] (clojure.lang.Murmur3/mixCollHash (hash `FreeT) (hash inner))))
  #?(:clj (equals [this other] (and (instance? FreeT other) (= inner (.inner ^FreeT other)))))
  #?(:clj clojure.lang.IObj :cljs IWithMeta)
  #?(:clj  (withMeta [this m] (FreeT. inner m-ctx m))
     :cljs (-with-meta [this m] (FreeT. inner m-ctx m)))
  #?(:clj clojure.lang.IMeta :cljs IMeta)
  #?(:clj  (meta [this] _meta)
     :cljs (-meta [this] _meta))
  Functor
  (-fmap [this g]
    ;; Maps over `inner` with m's fmap. Inside it, `bimap g (fmap g)` applies `g` to a PureF value,
    ;; or fmaps `g` over each child FreeT of a FreeF, recursing down the tree. Example: over
    ;; Identity, `inc` turns a leaf holding 1 into a leaf holding 2 and keeps the branches as they
    ;; are.
    (FreeT. (fmap (fn [ff] (bimap g (fmap g) ff)) inner) m-ctx _meta))
  ;; Applicative instance for FreeT.
  ;;
  ;; fapply :: Applicative m => FreeT f m (a -> b) -> FreeT f m a -> FreeT f m b
  ;; Derived from monad bind — the free structure's bind threads through m.
  Applicative
  (-fapply [mf ma]
    ;; mf is bound first, so its layers and effects come first. Each function found at one of its
    ;; leaves then fmaps over the whole of `ma`, so `ma` is traversed once per such leaf.
    (bind mf (fn [f]
               (fmap f ma))))
  Monad
  (-bind [this k]
    ;; bind for FreeT:
    ;; 1. Thread through m: bind the m layer to inspect the FreeF.
    ;; 2a. PureF a → apply k to a, get a new FreeT. Extract its inner m value.
    ;; 2b. FreeF fb → wrap recursion back into m via return.
    ;;     Each continuation in fb gets (bind _ k) threaded through it.
    ;;
    ;; This is where m's effects compose: at every step, we bind through m
    ;; to decide how to proceed (which branch of FreeF).
    (FreeT. (bind inner (fn [ff]
                          ;; On a leaf, `k` runs with a FreeTCtx bound as the context. A `pure`
                          ;; call inside `k` therefore builds a FreeT through the `-pure` method
                          ;; below, not a bare m value.
                          (if (pure-f? ff)
                            ;; Leaf: apply continuation, extract the m value from result
                            (let [v  (->FreeTCtx m-ctx)
                                  ft (binding [ap/*context*       (ap/infer-applicative-context v)
                                               ap/*context-value* v]
                                       ;; `k` must return a FreeT, as the type hint on the next
                                       ;; line assumes. Taking its `inner` splices its m value into
                                       ;; m's bind, which flattens the two layers.
                                       (k (.-a ^PureF ff)))]
                              ;; The result's own `m-ctx` and metadata are dropped here; the outer
                              ;; FreeT keeps this value's `m-ctx` and `_meta`.
                              (.-inner ^FreeT ft))
                            ;; Branch: recursively bind k through every continuation in fb
                            (return (->FreeF (fmap #(bind % k) (.-fb ^FreeF ff)))))))
            m-ctx _meta)))

#?(:clj (defmethod print-method FreeT [v ^java.io.Writer w] (.write w (.toString ^FreeT v))))

#?(:cljs (set! (. FreeT -prototype -hyperfiddle$ct$functor$Functor$) true))
#?(:cljs (set! (. FreeT -prototype -hyperfiddle$ct$monad$Monad$) true))
#?(:cljs (set! (. FreeT -prototype -hyperfiddle$ct$free$IFreeT$) true))

;; pure: lift a pure value a into FreeT = free(PureF(a)) embedded in m.
;; -pure reads m-ctx from the ambient *context-value* and re-establishes
;; binding context for the inner m pure call.
(defmethod ap/-pure FreeTCtx [a]
  ;; Reads the token from the ambient binding and assumes it is a FreeTCtx, which is how bind and
  ;; callers that build FreeTCtx set it up.
  (let [ctx   ap/*context-value*
        m-ctx (.-m-ctx ^FreeTCtx ctx)]
    ;; Rebinding to the base token makes the nested `pure` build an m value; without it, the nested
    ;; call would still see the FreeTCtx.
    (FreeT. (binding [ap/*context*       (ap/infer-applicative-context m-ctx)
                      ap/*context-value* m-ctx]
              (pure (->PureF a)))
      m-ctx
      nil)))

;; Drops `m-ctx`. A caller that needs `return` on the result must set the context itself; `iterT`
;; reads it from the FreeT's field.
(defn runFreeT
  "runFreeT :: FreeT f m a -> m (FreeF f a (FreeT f m a))
   https://hackage.haskell.org/package/free/docs/Control-Monad-Trans-Free.html#v:runFreeT
   Unwrap the transformer to access the underlying monad wrapping a FreeF layer."
  [ft]
  (-runFreeT ft))

;;; ═══════════════════════════════════════════════════════════════════
;;; MonadFree — embed one layer of the base functor into the free monad
;;; ═══════════════════════════════════════════════════════════════════

(defprotocol MonadFree
  "https://hackage.haskell.org/package/free/docs/Control-Monad-Free-Class.html
   Monads that can embed one layer of a base functor.
   Dual of ComonadCofree's unwrap (which peels one layer off).

   wrap  :: f (FreeT f m a) -> FreeT f m a   — add a layer (Free)
   unwrap :: w a -> f (w a)                   — peel a layer (Cofree)"
  (-wrap [ctx fft]
    "wrap :: f (FreeT f m a) -> FreeT f m a
     Embed one f-shaped layer of continuations into the free monad."))

;; The base token is an explicit argument because no FreeT exists yet to carry one.
(defn wrap
  "wrap :: f (FreeT f m a) -> FreeT f m a
   https://hackage.haskell.org/package/free/docs/Control-Monad-Free-Class.html#v:wrap
   Embed one f-layer into the free monad. Requires m-ctx for the base monad.
   Dual of ComonadCofree's unwrap."
  [m-ctx fft]
  ;; `return` under the base context yields m holding `FreeF fft`. The child FreeTs inside `fft`
  ;; are left untouched, so they are expected to use the same base monad. Example: `wrap Identity
  ;; [t1 t2]` gives a FreeT whose inner is Identity holding `FreeF [t1 t2]`.
  (->FreeT (binding [ap/*context*       (ap/infer-applicative-context m-ctx)
                     ap/*context-value* m-ctx]
             (return (->FreeF fft)))
    m-ctx
    nil))

;;; ═══════════════════════════════════════════════════════════════════
;;; Free — pure free monad (base monad = Identity)
;;; ═══════════════════════════════════════════════════════════════════

(defn free
  "free :: FreeF f a (Free f a) -> Free f a
   https://hackage.haskell.org/package/free/docs/Control-Monad-Free.html
   Wrap one FreeF layer into a Free value (FreeT with Identity base).
   Dual of cofree.cljc's `cofree` function."
  ;; Builds the Identity value directly, without going through `pure`, so no context binding is
  ;; needed. The token stored is the Identity class itself.
  ([ff]
   (->FreeT (->Identity ff) Identity nil)))

(defn runFree
  "runFree :: Free f a -> FreeF f a (Free f a)
   Unwrap a Free value to access its FreeF layer.
   Dual of cofree.cljc's `runCofree` function."
  ;; Inverse of `free`: `runFree (free ff)` hands back `ff`. It applies to FreeTs whose inner is an
  ;; Identity.
  ([fa]
   (runIdentity (runFreeT fa))))

;;; ═══════════════════════════════════════════════════════════════════
;;; liftF — embed a f-value as a single-layer free computation
;;; ═══════════════════════════════════════════════════════════════════

(defn liftF
  "liftF :: Functor f => f a -> Free f a
   https://hackage.haskell.org/package/free/docs/Control-Monad-Free.html#v:liftF
   Lift one layer of the base functor into the free monad.
   Each element of f becomes a leaf (PureF) in the resulting Free tree.
   liftF fa = wrap (fmap return fa) = free (FreeF (fmap PureF fa))"
  [fa]
  ;; Always uses the Identity base. Example: `liftF [1 2]` gives `free (FreeF [free (PureF 1) free
  ;; (PureF 2)])`.
  (free (->FreeF (fmap (fn [a] (free (->PureF a))) fa))))

;;; ═══════════════════════════════════════════════════════════════════
;;; iterT — fold (catamorphism) over the free transformer
;;; ═══════════════════════════════════════════════════════════════════

(defn iterT
  "iterT :: (Functor f, Monad m) => (f (m a) -> m a) -> FreeT f m a -> m a
   https://hackage.haskell.org/package/free/docs/Control-Monad-Trans-Free.html#v:iterT
   Algebraic fold — collapses a FreeT into its base monad using an algebra.
   Dual of coiterT (which unfolds a CofreeT from a coalgebra).
   The algebra phi handles one f-layer: given f-shaped m-computations,
   combine them into a single m-computation.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [phi...] [phi ft])
   :curried  true}
  ;; Each level binds over the layer. Child folds are built with `fmap (iterT phi)` over `fb`,
  ;; giving an f of m values, and `phi` must merge these into one m value, because that result is
  ;; what bind's callback returns.
  ([phi ft]
   (bind (runFreeT ft)
         (fn [ff]
           (if (pure-f? ff)
             ;; The context comes from the FreeT itself, not from whatever binding surrounds m's
             ;; bind call. This is what lets the leaf `return` create the right m.
             (let [v (.-m-ctx ^FreeT ft)]
               (binding [ap/*context*       (ap/infer-applicative-context v)
                         ap/*context-value* v]
                 (return (.-a ^PureF ff))))
             (phi (fmap (iterT phi) (.-fb ^FreeF ff)))))))
  ;; Curried form, as used for the recursive fmap on the line above.
  ([phi] (fn [ft] (iterT phi ft))))

(defn iter
  "iter :: Functor f => (f a -> a) -> Free f a -> a
   https://hackage.haskell.org/package/free/docs/Control-Monad-Free.html#v:iter
   Algebraic fold for Free (non-transformer). Dual of cofree.cljc's coiter.
   Collapses a Free tree into a value using an f-algebra.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [phi...] [phi fa])
   :curried  true}
  ;; Works without the base monad: it unwraps Identity and recurses once per level, without tail
  ;; calls, so stack depth grows with tree depth. Example: `iter #(reduce + %) (liftF [1 2])` folds
  ;; each leaf to 1 and 2, then sums them to 3.
  ([phi fa]
   (let [ff (runFree fa)]
     (if (pure-f? ff)
       (.-a ^PureF ff)
       (phi (fmap (iter phi) (.-fb ^FreeF ff))))))
  ([phi] (fn [fa] (iter phi fa))))

#?(:clj
   ;; Runs only on the JVM. `p` and `f` are top-level vars shared by later assertions; `f` here is
   ;; the FreeF over `[1 2 3]`, not a function.
   (tests
     ;; ── Construction ──
     "PureF construction and classification"
     (def p (->PureF 42))
     (pure-f? p) := true
     (free-f? p) := false
     (.-a p) := 42

     "FreeF construction and classification"
     (def f (->FreeF [1 2 3]))
     (pure-f? f) := false
     (free-f? f) := true
     (.-fb f) := [1 2 3]

     ;; ── freeF case analysis ──
     "freeF on PureF applies on-pure"
     ;; `inc` receives 42 from the leaf, giving 43; the on-free handler is never called.
     (freeF inc (constantly :free) p) := 43

     "freeF on FreeF applies on-free"
     ;; `count` receives the vector `[1 2 3]`, giving 3.
     (freeF (constantly :pure) count f) := 3

     "freeF curried 2 → waits for ff"
     ((freeF inc (constantly :free)) p) := 43
     ((freeF inc (constantly :free)) f) := :free

     ;; ── Functor (in b) ──
     "Functor fmap on PureF is identity"
     ;; Passes because `-fmap` on PureF returns the same instance, so the equality check is
     ;; trivially true.
     (fmap inc p) := p

     "Functor fmap on FreeF maps through f"
     ;; Compares through `equals`, which compares the vectors `[2 3 4]` element by element.
     (fmap inc (->FreeF [1 2 3])) := (->FreeF [2 3 4])

     ;; ── Bifunctor ──
     "Bifunctor bimap on PureF maps the value"
     ;; The `h` function is ignored; only `inc` reaches the stored 42.
     (bimap inc (fn [_] :h) p) := (->PureF 43)

     "Bifunctor bimap on FreeF maps through f"
     (bimap inc inc f) := (->FreeF [2 3 4])

     ;; ── Equality ──
     "PureF equality"
     (= (->PureF 42) (->PureF 42)) := true
     (= (->PureF 42) (->PureF 99)) := false

     "FreeF equality"
     (= (->FreeF [1 2]) (->FreeF [1 2])) := true

     "cross-type equality"
     ;; The `equals` methods check the type first, so a leaf and a branch with similar payloads are
     ;; never equal.
     (= (->PureF 42) (->FreeF [42])) := false))
