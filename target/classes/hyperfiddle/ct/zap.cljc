;; Merges a CofreeT observation tree with a FreeT construction tree by peeling one layer from each
;; at a time. zapWith joins the outer w and m layers with pair. At a PureF it applies p to the
;; annotation and the pure value; at a FreeF it zips the children by position and recurses. dualize
;; copies a CofreeT into a FreeT of the same shape. collect folds a FreeT back into a CofreeT,
;; keeping the original's w context and branch annotations. No state is shared: each function
;; recurses on its own inputs.
(ns ^{:doc "Zap \u2014 lockstep walk of paired CofreeT and FreeT structures.
   https://hackage.haskell.org/package/kan-extensions/docs/Data-Functor-Zap.html

   In Haskell: zap :: Pairing f g => (a -> b -> r) -> f a -> g b -> r

   `zap` is a synonym for `pair` from the Pairing protocol. `zapWith` extends
   the pairing to walk CofreeT and FreeT in lockstep, peeling one layer at a
   time using the Pairing between the outer comonad w and monad m.

   \u2500\u2500 How zapWith works \u2500\u2500
   CofreeT f w a provides: w (CofreeF f a (CofreeT f w a))
   FreeT  f m b provides: m (FreeF  f b (FreeT  f m b))

   Step 1: Use Pairing w m to combine the outer layers.
           This yields CofreeF and FreeF at the current node.
   Step 2: Case-analyze the FreeF:
           PureF b  \u2192 combine cofree annotation (a) with pure value (b) via p.
           FreeF fb \u2192 recurse: positional zip of cofree children with free children.

   \u2500\u2500 Why positional zip, not Pairing [] [] \u2500\u2500
   The branching functor f = g = [] (vectors). A lawful Pairing [] [] does not
   exist: pair :: (a\u2192b\u2192r) \u2192 [a] \u2192 [b] \u2192 r can't produce a single r from
   multiple pairs without a Monoid. For HFQL's fixed-arity mult-1 trees, the
   children always have matching counts. We use direct positional zip (mapv)
   instead of a protocol instance.

   \u2500\u2500 Connection to the Query/Form duality \u2500\u2500
   zapWith merges a CofreeT observation (query result) with a FreeT construction
   (form edits). At each leaf (PureF), the combining function decides what value
   to keep \u2014 the query's original or the form's edit. At each branch (FreeF),
   the children are paired recursively.

   Instances: none (this is a combinator file, not a typeclass file)."}
  hyperfiddle.ct.zap
  (:refer-clojure :exclude [peek])
  (:require [hyperfiddle.ct.pairing :refer [pair]]
            [hyperfiddle.ct.cofree :refer [runCofreeT headF tailF]]
            [hyperfiddle.ct.comonad :as comonad]
            [hyperfiddle.ct.free :refer [runFreeT pure-f? free-f? ->PureF ->FreeF ->FreeT freeF]]
            [hyperfiddle.ct.store :refer [store pos peek]]
            [hyperfiddle.ct.state :refer [->State runState]]
            [hyperfiddle.ct.monad :as monad]
            [hyperfiddle.ct.identity :refer [->Identity runIdentity]]
            [hyperfiddle.ct.functor :refer [fmap]]
            [hyperfiddle.ct.applicative :as ap]
            [hyperfiddle.ct.clojure-helpers :refer [curry]]
            [hyperfiddle.rcf :refer [tests]])
  (:import (hyperfiddle.ct.identity Identity)
           (hyperfiddle.ct.state State)))

;; Bound to pair itself, so it has the same arity and argument order: the combining fn, then the
;; f-side structure, then the g-side structure.
(def zap
  "zap :: Pairing f g => (a -> b -> r) -> f a -> g b -> r
   https://hackage.haskell.org/package/kan-extensions/docs/Data-Functor-Zap.html
   Synonym for `pair`. Named `zap` in the literature (Kmett)."
  pair)

(defn zapWith
  "zapWith :: (Pairing w m) => (a -> b -> r) -> CofreeT f w a -> FreeT f m b -> r
   Lockstep structural walk of a CofreeT and FreeT.
   Uses Pairing w m to combine the outer comonad/monad layers.
   At each node:
     PureF b  → combine annotation with pure value via p (leaf)
     FreeF fb → positional zip of children + recursive zapWith (branch)

   Returns a tree-shaped result: leaves are p-combined values, branches are
   vectors of recursively-zapped children.

   ── This is Ξ (Xi) from Libkind & Spivak 2024 ──
   'Pattern Runs on Matter: The Free Monad Monad as a Module over the
   Cofree Comonad Comonad' defines the module action map:
     Ξ_{p,q} : 𝔭_p ⊗ 𝔠_q → 𝔭_{p⊗q}
   where 𝔭_p is the free monad (pattern/form) and 𝔠_q is the cofree comonad
   (matter/query). Ξ is 'runs on' — pattern runs on matter, form runs on query.
   zapWith IS Ξ: it merges a cofree observation (query result) with a free
   construction (form edits), producing a combined result.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [p...] ^{:curried true} [p cofreeT...] [p cofreeT freeT])}
  ;; The returned fn accepts either both remaining arguments or only cofreeT; the second case goes
  ;; through the two-argument arity and yields yet another fn waiting for freeT.
  ([p]
   (fn
     ([cofreeT freeT] (zapWith p cofreeT freeT))
     ([cofreeT] (zapWith p cofreeT))))
  ([p cofreeT]
   (fn [freeT] (zapWith p cofreeT freeT)))
  ([p cofreeT freeT]
   ;; pair receives the unwrapped w and m layers, so the callback sees the CofreeF and FreeF found
   ;; at the same node.
   (pair (fn [cf ff]
           (if (pure-f? ff)
             ;; Leaf: combine cofree annotation with free pure value
             (let [a (headF cf)
                   b (.-a ^hyperfiddle.ct.free.PureF ff)]
               ;; p always gets the cofree annotation first and the free value second. An
               ;; annotation at a cofree branch reaches p only if the free side is PureF there.
               (p a b))
             ;; Branch: positional zip of children + recursive zapWith
             (let [co-children (tailF cf)
                   fr-children (.-fb ^hyperfiddle.ct.free.FreeF ff)]
               ;; mapv stops at the shorter vector, so extra children on either side are dropped.
               ;; For example, 3 cofree children and 2 free children give a 2-element result.
               (mapv (fn [co fr] (zapWith p co fr)) co-children fr-children))))
         ;; The cofree layer goes first and the free layer second, matching the (w, m) order of the
         ;; Pairing.
         (runCofreeT cofreeT)
         (runFreeT freeT))))

(defn dualize
  "dualize :: CofreeT f w a → FreeT f m a
   Structurally transpose a CofreeT observation tree into a FreeT construction tree.
   Leaves (no children) become PureF with the extracted value.
   Branches become FreeF with recursively dualized children.
   m-ctx determines the base monad for the resulting FreeT (typically Identity)."
  [m-ctx cofreeT]
  ;; comonad/extract requires w to be a comonad. Whether a node is a leaf depends only on an empty
  ;; child vector, so a branch with zero children becomes a PureF of its annotation.
  (let [cf       (comonad/extract (runCofreeT cofreeT))
        a        (headF cf)
        cs       (tailF cf)
        ;; Preserve the node's metadata on the resulting FreeT
        node-meta (meta cofreeT)
        result   (if (empty? cs)
                   ;; Leaf → PureF at this level
                   (->FreeT (binding [ap/*context* (ap/infer-applicative-context m-ctx)
                                      ap/*context-value* m-ctx]
                              ;; The dynamic binding must wrap the monad/return call, because
                              ;; return builds its value in whatever context is bound at call time,
                              ;; here the monad inferred from m-ctx.
                              (monad/return (->PureF a)))
                            m-ctx nil)
                   ;; Branch → FreeF with dualized children
                   (->FreeT (binding [ap/*context* (ap/infer-applicative-context m-ctx)
                                      ap/*context-value* m-ctx]
                              ;; Each child is dualized with the same m-ctx, so the whole FreeT
                              ;; shares one base monad.
                              (monad/return (->FreeF (mapv #(dualize m-ctx %) cs))))
                            m-ctx nil))]
    ;; Copying the CofreeT's metadata lets tags on a node survive the transposition.
    (with-meta result node-meta)))

(defn collect
  "collect :: CofreeT f w a → FreeT f m b → CofreeT f w a
   Merge a FreeT (with possible edits) back into a CofreeT using the original
   as shape witness. At PureF leaves, the free's value replaces the cofree's.
   At FreeF branches, recurse into positionally-matched children.
   Branch annotations come from the original CofreeT (they're computed, not
   independent data — the CofreeF/FreeF annotation asymmetry).
   Works with any Comonad w (Identity, Store, etc.)."
  [original-cofreeT freeT]
  ;; The pairing callback ignores the cofree side and only selects the free node at this position.
  (let [;; Extract original inner layer: w (CofreeF f a (CofreeT f w a))
        original-inner (runCofreeT original-cofreeT)
        ;; Extract free inner layer: m (FreeF f b (FreeT f m b))
        free-inner     (runFreeT freeT)
        ;; Pair the w and m layers, keeping the free node at this position
        ff             (pair (fn [_cf ff] ff)
                             original-inner free-inner)
        result         (if (pure-f? ff)
                          ;; Leaf: free's edited value at this position
                          (let [edited-val (.-a ^hyperfiddle.ct.free.PureF ff)]
                            ;; A free leaf replaces the whole original node, even an original
                            ;; branch, with the edited value and no children. The fmap over
                            ;; original-inner keeps the w context, such as a Store position, and
                            ;; discards the old CofreeF.
                            (hyperfiddle.ct.cofree/->CofreeT
                              (fmap (fn [cf] (hyperfiddle.ct.cofree/->CofreeF edited-val []))
                                    original-inner)))
                          ;; Branch: keep original's annotation, recurse on children.
                          (let [original-cf  (comonad/extract original-inner)
                                original-cs  (tailF original-cf)
                                free-cs      (.-fb ^hyperfiddle.ct.free.FreeF ff)
                                ;; mapv stops at the shorter of the two child vectors
                                collected    (mapv collect original-cs free-cs)]
                            ;; The children vector is computed once from the extracted focus, then
                            ;; reused for every CofreeF inside original-inner. Only headF is taken
                            ;; per position.
                            (hyperfiddle.ct.cofree/->CofreeT
                              (fmap (fn [cf] (hyperfiddle.ct.cofree/->CofreeF (headF cf)
                                                                              collected))
                                    original-inner))))]
    result))
