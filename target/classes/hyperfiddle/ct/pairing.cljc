;; Combines an observation-side value with a construction-side value through a combining function
;; p, and returns whatever p returns. The public pair function curries its arguments and reorders
;; them so that the Pairing protocol dispatches on the comonadic value's type. Identity unwraps
;; both sides. Store reads its focus at its own position, then either runs a State from that
;; position or unwraps the other side as an Identity. The tests check both instances with concrete
;; values.
(ns ^{:doc "Pairing \u2014 the computational content of adjunctions between functors.\n   https://hackage.haskell.org/package/adjunctions/docs/Data-Functor-Adjunction.html\n\n   In Haskell: class (Functor f, Functor g) => Pairing f g where\n     pair :: (a -> b -> r) -> f a -> g b -> r\n\n   A Pairing between functors f and g means they can be 'zapped' together:\n   given a combining function, an f-value, and a g-value, produce a result.\n   This is the operational content of an adjunction f \u22a3 g.\n\n   \u2500\u2500 Why Pairing exists \u2500\u2500\n   Every adjunction f \u22a3 g induces a natural pairing:\n     pair p fa gb = p (extract (fmap fa gb))\n   where extract comes from the counit of the adjunction.\n\n   The key pairings for the Query/Form duality:\n     Identity \u2194 Identity  \u2014 trivial: pair p (Id a) (Id b) = p a b\n     Store s  \u2194 State s   \u2014 read/write: run State at Store's position\n     Cofree f \u2194 Free f    \u2014 observation/construction: lockstep tree walk\n\n   \u2500\u2500 Store \u2194 State pairing \u2500\u2500\n   Store s a \u2245 (s \u2192 a, s)  \u2014 a focus function + position\n   State s b \u2245 s \u2192 (b, s)  \u2014 a state transformer\n\n   pair p (Store f s) (State g) =\n     let [b _] = g s        ;; run State at Store's position\n     in  p (f s) b           ;; combine Store's value with State's result\n\n   The Store reads at position s, the State runs from position s.\n   The final state s' is discarded \u2014 pairing consumes both structures.\n   This is correct: the pairing produces a single result, not a new Store/State.\n\n   \u2500\u2500 Dispatching \u2500\u2500\n   The protocol dispatches on the first argument (the comonadic side).\n   Each comonadic type has exactly one monadic dual:\n     Identity \u2194 Identity, Store \u2194 State, Cofree \u2194 Free.\n   If a type needs multiple pairings, upgrade to a multimethod.\n\n   Instances in this file:\n     Identity \u2194 Identity\n     Store    \u2194 State\n\n   NOT implemented here (handled in zap.cljc):\n     Cofree \u2194 Free \u2014 requires the base functor pairing ([] \u2194 []) which\n     doesn't exist as a protocol instance. zapWith handles this structurally."}
  hyperfiddle.ct.pairing
  (:require [hyperfiddle.ct.identity :refer [runIdentity ->Identity]]
            [hyperfiddle.ct.store :refer [store pos peek]]
            [hyperfiddle.ct.state :refer [->State runState]]
            [hyperfiddle.ct.clojure-helpers :refer [curry]]
            [hyperfiddle.rcf :refer [tests]])
  (:import (hyperfiddle.ct.identity Identity)
           (hyperfiddle.ct.store Store)
           (hyperfiddle.ct.state State)))

;; Only the first argument's type selects an implementation, so each extended type must itself
;; decide how to handle whatever kind of second argument it receives.
(defprotocol Pairing
  "https://hackage.haskell.org/package/adjunctions/docs/Data-Functor-Adjunction.html
   Functors that can be zapped together to produce a result.
   pair :: (a -> b -> r) -> f a -> g b -> r

   The first argument `fa` determines dispatch (the comonadic/observation side).
   The second argument `gb` is the monadic/construction side."
  (-pair [fa gb p]
    "pair :: (a -> b -> r) -> f a -> g b -> r
     Combine an f-value and a g-value using a combining function."))

(defn pair
  "pair :: Pairing f g => (a -> b -> r) -> f a -> g b -> r
   https://hackage.haskell.org/package/adjunctions/docs/Data-Functor-Adjunction.html
   Combine a comonadic value and a monadic value using a combining function.
   Consumes both structures, producing a single result.

  Curried \u2013 arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [p ...] ^{:curried true} [p fa ...] [p fa gb])}
  ;; With only p given, the returned fn accepts both values at once. It also accepts fa alone, in
  ;; which case it goes back through pair and yields a further fn waiting for gb.
  ([p] (fn
         ([fa gb] (pair p fa gb))
         ([fa] (pair p fa))))
  ;; The partial step returns a one-argument fn, so the final call still routes through the
  ;; three-argument arity below.
  ([p fa] #(pair p fa %))
  ;; Full application moves fa to the front because protocol methods dispatch on their first
  ;; parameter, and p is passed last.
  ([p fa gb] (-pair fa gb p)))

(extend-protocol Pairing
  Identity
  ;; Both sides are unwrapped independently, so p receives the two plain values in the same order
  ;; as the arguments.
  (-pair [fa gb p]
    (p (runIdentity fa) (runIdentity gb)))

  Store
  (-pair [store-a gb p]
    ;; The same position s is used both to read the focus and as the starting state, so both sides
    ;; observe one shared position.
    (let [s (pos store-a)
          a (peek s store-a)]
      ;; a State is run from the Store's position; anything else is unwrapped as an Identity
      (if (instance? State gb)
        ;; runState yields a pair whose first element is the result b. The final state is dropped,
        ;; so no updated Store or State comes out. In the first test, state 5 gives [6 5], so b is
        ;; 6.
        (let [[b _] (runState gb s)]
          (p a b))
        ;; Any second argument that is not a State goes through runIdentity, so it must be a value
        ;; runIdentity accepts.
        (p a (runIdentity gb))))))

(tests
 ;; Pairing Identity Identity — trivial: unwrap both, apply p to the values
 (pair (fn [a b] (hash-map a b)) (->Identity :k) (->Identity :v)) := {:k :v}
 )

(tests
 ;; Pairing Store State — read/write
 ;; Store at position 5 with focus function (* 10), pair with State that adds 1
 (pair (fn [a b] [a b])
       ;; The focus function (* 10) at position 5 reads 50, which is combined with the State's
       ;; result 6 to give [50 6].
       (store (fn [s] (* 10 s)) 5)
       (->State (fn [s] [(inc s) s])))
 := [50 6]

 ;; Store reads 50 (at position 5), State runs with s=5, returns (6, 5)
 ;; p(50, 6) = [50 6]

 ;; Identity style focus function — position IS the value
 (pair (fn [a b] [a b])
       ;; With identity as the focus, the value read is the position itself. The State sees the
       ;; same string, and count returns 5.
       (store identity "hello")
       (->State (fn [s] [(count s) s])))
 := ["hello" 5]

 ;; Store reads "hello" (identity of position), State counts 5 chars
 ;; p("hello", 5) = ["hello" 5]
 )
