;; Checks the hyperfiddle.ct abstractions by example: Maybe and Either through mlet, State and
;; Reader, a Free form zapped against and collected back into a Cofree tree, optics, filterables,
;; vector applicatives and their laws, and the function helpers and thunks. Each deftest stands
;; alone. The only state is local atoms that count calls, plus the dynamic var *v*, which a test
;; defines while it runs.
(ns hyperfiddle.ct-test
  (:require [clojure.test :refer [deftest is testing]]
            [hyperfiddle.ct.applicative :as ap :refer [alet with-context pure]]
            [hyperfiddle.ct.monad :refer [bind mlet return]]
            [hyperfiddle.ct.functor :refer [fmap]]
            [hyperfiddle.ct.maybe :refer [just nothing from-maybe]]
            [hyperfiddle.ct.either :as either :refer [left right either partition-eithers]]
            [hyperfiddle.ct.filterable :refer [mapMaybe catMaybes drain]]
            [hyperfiddle.ct.state :as st]
            [hyperfiddle.ct.monad-reader :as rd]
            [hyperfiddle.ct.free :as free]
            [hyperfiddle.ct.cofree :refer [->CofreeT ->CofreeF]]
            [hyperfiddle.ct.identity :refer [->Identity runIdentity]]
            [hyperfiddle.ct.zap :refer [zapWith dualize collect]]
            [hyperfiddle.ct.comonad :as w :refer [extract duplicate]]
            [hyperfiddle.ct.optics :as o]
            [hyperfiddle.ct.pair :refer [pair]]
            [hyperfiddle.ct.function :refer [fix memoize-1 run-once capturing flip]]
            [hyperfiddle.ct.experiments.thunk :refer [thunk]])
  (:import (hyperfiddle.ct.either Either)
           (hyperfiddle.ct.identity Identity)))

(deftest maybe-and-either
  ;; return takes its type from the surrounding with-context, so 1 + 2 comes back as (just 3).
  (is (= (just 3) (with-context hyperfiddle.ct.maybe/Maybe (mlet [x (just 1) y (just 2)] (return (+ x y))))))
  ;; A left short-circuits the rest of mlet, so x is never returned and the result is the left
  ;; itself.
  (is (= (left :boom) (ap/with-context either/Either (mlet [x (right 1) _ (left :boom)] (return x)))))
  ;; either applies its first function to a left and its second to a right: (inc 1) gives 2.
  (is (= 2 (either count inc (right 1))))
  (is (= [[:a] [1]] (partition-eithers [(left :a) (right 1)])))
  ;; Binding nothing skips the function, so from-maybe falls back to its default 0.
  (is (= 0 (from-maybe 0 (bind nothing (fn [_] (just 1)))))))

(deftest state-and-reader
  ;; tick returns the current state n and stores n + 1. Run three times from 0, the last tick
  ;; returns 2 and leaves state 3, and runState gives [value state].
  (let [tick (bind (st/get) (fn [n] (bind (st/put (inc n)) (fn [_] (return n)))))
        three (bind tick (fn [_] (bind tick (fn [_] tick))))]
    (is (= [2 3] (st/runState three 0))))
  ;; local runs its ask with the environment incremented, so x is 6 while the later ask still sees
  ;; 5.
  (is (= [6 5] (rd/runReader (bind (rd/local inc (rd/ask)) (fn [x] (fmap #(vector x %) (rd/ask)))) 5))))

(deftest free-zapped-with-cofree
  ;; A leaf is a Cofree node holding a and no children, wrapped in Identity.
  (let [leaf (fn [a] (->CofreeT (->Identity (->CofreeF a []))))
        tree (->CofreeT (->Identity (->CofreeF :root [(leaf 1) (leaf 2)])))
        form (dualize Identity tree)]
    (testing "a Free built from the Cofree zaps back leaf by leaf"
      ;; zapWith runs the form against the tree, so each leaf value meets itself.
      (is (= [[1 1] [2 2]] (zapWith vector tree form))))
    (testing "edits bound into the Free are collected back into the Cofree"
      ;; Each value bound into the form is multiplied by 10 in the FreeT context. collect writes
      ;; the results back into the tree, so the leaves become 10 and 20.
      (let [edited (bind form (fn [a] (with-context (free/->FreeTCtx Identity) (pure (* 10 a)))))]
        (is (= [10 20] (map extract (hyperfiddle.ct.cofree/unwrap (collect tree edited)))))))))

(deftest optics
  ;; Composing the two ix optics focuses :b inside :a.
  (let [l (comp (o/ix :a) (o/ix :b))]
    (is (= {:a {:b 2}} (o/over l inc {:a {:b 1}})))
    (is (= {:a {:c 1}} (o/over l inc {:a {:c 1}})) "a missing key is left alone")
    (is (= (just 1) (o/preview l {:a {:b 1}})))
    (is (= nothing (o/preview l {:a {}}))))
  (is (= 1 (o/view o/_1 (pair 1 2))))
  ;; (first {:a 1}) is the map entry [:a 1], so _field2 focuses its value.
  (is (= [:a 2] (o/over o/_field2 inc (first {:a 1}))) "_field1/_field2 resolve their lens from the subject")
  (is (= (pair 9 2) (o/set o/_1 9 (pair 1 2))))
  (is (= (right 5) (o/review o/_Right 5)))
  (is (= [1 2 3] (o/toListOf o/traversed [1 2 3])))
  (is (= [2 3 4] (o/over o/traversed inc [1 2 3])))
  (is (false? (o/has o/_Just nothing))))

(deftest filterable
  (is (= {:b 4} (mapMaybe #(if (even? %) (just (* 2 %)) nothing) {:a 1 :b 2})))
  (is (= [1 3] (catMaybes [(just 1) nothing (just 3)])))
  (is (= nothing (drain (just 1))))
  (is (= [] (drain [1 2]))))

(deftest applicative
  ;; Every x is combined with every y, x varying slowest: 1+10, 1+20, 2+10, 2+20.
  (is (= [11 21 12 22] (alet [x [1 2] y [10 20]] (+ x y))))
  ;; Later bindings may use earlier ones. z is x applied to y: inc 1, inc 2, dec 1, dec 2.
  (is (= [2 3 0 1] (alet [x [inc dec] y [1 2] z (x y)] z)))
  (with-context []
    (is (ap/identity-law [1 2]))
    (is (ap/composition-law [inc] [dec #(* 2 %)] [1 2]))
    (is (ap/interchange-law [inc dec] 3)))
  ;; pure with no context throws, and a set given inside a vector context throws a mismatch.
  (is (thrown-with-msg? clojure.lang.ExceptionInfo #"no applicative context" (pure 1)))
  (is (thrown-with-msg? clojure.lang.ExceptionInfo #"Mismatching" (with-context [] (pure #{} 1)))))

(deftest functions-and-thunks
  ;; fix ties the recursion knot, and 5! is 120.
  (is (= 120 ((fix (fn [rec] (fn [n] (if (zero? n) 1 (* n (rec (dec n))))))) 5)))
  ;; flip swaps the first two arguments, so this is (- 10 1).
  (is (= 9 (flip - 1 10)))
  ;; memoize-1 compares only against the last call. The repeat of k is a hit and a fresh Object is
  ;; a miss, so f runs twice.
  (let [calls (atom 0) f (memoize-1 (fn [& xs] (swap! calls inc) (vec xs))) k (Object.)]
    (f k) (f k) (f (Object.))
    (is (= 2 @calls))
    (is (= [k] (do (f k k) (f k))) "fewer args than the last call miss"))
  (is (= [] ((memoize-1 vector))) "a first call with no args runs f")
  ;; run-once keeps its first result, so (g 5) still gives 2.
  (let [g (run-once inc)] (is (= [2 2] [(g 1) (g 5)])))
  (def ^:dynamic *v* :root)
  ;; capturing records the bindings in force when it is created, so the function sees :bound after
  ;; the binding block has exited.
  (is (= :bound ((binding [*v* :bound] (capturing (fn [] *v*))))))
  ;; The thunk body counts its runs in runs and yields 20.
  (let [runs (atom 0) t (thunk :hyperfiddle.ct.experiments.thunk/hard (swap! runs inc) 20)]
    ;; Dereferencing the fmapped thunk runs the source once and gives 21.
    (is (= 21 @(fmap inc t)))
    @t @t
    (is (= 2 @runs) "fmap re-runs the source thunk, the hard cache keeps t's own value")
    (is (identical? t (extract (duplicate t))))
    (is (= 20 (extract (w/extend extract t))) "extend hands k the thunk")))
