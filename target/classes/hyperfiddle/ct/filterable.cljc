;; Selective keeping and dropping of elements in place, behind one protocol method, -mapMaybe,
;; which each concrete type implements. The public functions mapMaybe, catMaybes, filter and drain
;; all reach that method by building a suitable a->mb function. Seqs, vectors, maps and sets each
;; go through a private helper: the seq helper builds a lazy result, and the others fold into an
;; empty container of the same type and then restore metadata. Just and Nothing hand back a->mb's
;; own result. The three law functions at the end compare results with = and return a boolean.
(ns ^{:doc "Filterable — structure-preserving partial maps via Maybe.
   https://hackage.haskell.org/package/witherable/docs/Witherable.html#t:Filterable

   In Haskell: class Functor f => Filterable f where
     mapMaybe  :: (a -> Maybe b) -> f a -> f b
     catMaybes :: f (Maybe a)    -> f a
     filter    :: (a -> Bool)    -> f a -> f a
     drain     :: f a            -> f b

   Filterable captures the ability to selectively keep or discard elements
   while preserving the structure's shape. It is the fourth member of the
   Functor family:
   - Functor:     transform all       (fmap)
   - Foldable:    summarize all       (foldMap)
   - Traversable: effectfully map all (traverse)
   - Filterable:  selectively keep    (mapMaybe)

   In Haskell, Filterable lives in the `witherable` package rather than base
   only because FTP (GHC 7.10) was contentious enough without it \u2014 there is
   no theoretical reason for the split. In our ct library there is no such
   political constraint, so filterable.cljc sits at the same level as
   foldable.cljc and traversable.cljc.

   Key insight: mapMaybe generalizes both fmap and filter.
   - fmap f   = mapMaybe (Just . f)    \u2014 conservation law
   - filter p = mapMaybe (\\a -> if p a then Just a else Nothing)

   The minimal complete definition is mapMaybe. catMaybes and filter are
   derived from it.

   Why not `keep`? Clojure's `keep` drops nil results, conflating Clojure
   nil with Nothing. (from-just (just nil)) => nil, so keep silently drops
   it. Filterable checks just? explicitly, never relying on nil/non-nil
   truthiness. This is the core bug this abstraction fixes.

   Instances exist for: [], Vector, Map, Set, Maybe, Either (with Monoid e).
   NOT Filterable: Identity (always one element), Const (phantom),
   MapEntry (always one value).

   Not implemented:
     mapEither :: (a -> Either b c) -> f a -> (f b, f c) \u2014 partition by Either.
       The natural generalization of mapMaybe from Maybe to Either. Useful for
       splitting a collection into two based on a classification function.
       https://hackage.haskell.org/package/witherable/docs/Witherable.html#v:mapEither

   Relationship to Witherable (effectful Filterable):
   Witherable is to Filterable what Traversable is to Functor — the effectful
   generalization. Where mapMaybe applies a pure partial map, wither applies
   an effectful one:
     wither :: (Traversable t, Filterable t, Applicative f)
           => (a -> f (Maybe b)) -> t a -> f (t b)
   Witherable lives in the same `witherable` Haskell package. We don't need
   it currently — Electric manages effects via its reactive DAG, not via
   Applicative threading. If needed, the default implementation is just:
     wither f = fmap catMaybes . traverse f
   so we can compose traverse + catMaybes directly without the abstraction."}
  hyperfiddle.ct.filterable
  (:refer-clojure :exclude [filter])
  (:require [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.maybe :refer [just nothing just? from-just]]
            [hyperfiddle.ct.clojure-helpers :refer [ensure-superclass! curry]]
            [hyperfiddle.rcf :refer [tests]])
  (:import [hyperfiddle.ct.maybe Just Nothing]))

(defprotocol Filterable
  "https://hackage.haskell.org/package/witherable/docs/Witherable.html#t:Filterable
   Structures that support element-wise filtering via Maybe."
  (-mapMaybe [fa a->mb]
    "mapMaybe :: Filterable f => (a -> Maybe b) -> f a -> f b
     Apply a function that may discard elements (returning Nothing) or
     transform them (returning Just b). The minimal complete definition."))

;; Runs at load time, right after the protocol is defined, naming Functor; conservation-law below
;; calls fmap on the same values that go through mapMaybe.
(ensure-superclass! Filterable Functor)

(defn ^{:curried true
        :arglists '(^{:curried true} [a->mb ...] [a->mb fa])} mapMaybe
  "mapMaybe :: Filterable f => (a -> Maybe b) -> f a -> f b
   https://hackage.haskell.org/package/witherable/docs/Witherable.html#v:mapMaybe
   Apply a->mb to each element. Keep elements where a->mb returns Just,
   discard where it returns Nothing. Preserves the container type.

   Example — keep even numbers doubled:
     (mapMaybe (fn [x] (if (even? x) (just (* x 2)) nothing)) [1 2 3 4])
     ;=> [4 8]

   Example — nil values inside Just are preserved (the bug this fixes):
     (mapMaybe just [nil 1 2])
     ;=> [nil 1 2]

  Curried – arities with ... return a fn expecting the remaining args."
  ;; Returns a closure over a->mb, so (mapMaybe f) can be passed to comp or map and applied to
  ;; containers later.
  ([a->mb] (fn [fa] (mapMaybe a->mb fa)))
  ;; Arguments are swapped because protocol dispatch picks the implementation from the first
  ;; argument, which must be the container.
  ([a->mb fa] (-mapMaybe fa a->mb)))

(defn catMaybes
  "catMaybes :: Filterable f => f (Maybe a) -> f a
   https://hackage.haskell.org/package/witherable/docs/Witherable.html#v:catMaybes
   Extract Just values, discard Nothings. Equivalent to (mapMaybe identity).

   Example:
     (catMaybes [(just 1) nothing (just 3)])
     ;=> [1 3]"
  [fma]
  ;; Each element must itself be a Maybe: (catMaybes [(just 2) nothing]) keeps 2 and drops the
  ;; nothing, giving [2].
  (mapMaybe identity fma))

(defn ^{:curried true
        :arglists '(^{:curried true} [pred ...] [pred fa])} filter
  "filter :: Filterable f => (a -> Bool) -> f a -> f a
   For maps: filters by VALUE, keys preserved — consistent with Functor/fmap.
   https://hackage.haskell.org/package/witherable/docs/Witherable.html#v:filter
   Keep elements satisfying the predicate, discard the rest.
   Shadows clojure.core/filter — use clojure.core/filter or alias if needed.

   Example:
     (filter even? [1 2 3 4 5])           ;=> [2 4]
     (filter even? {:a 1 :b 2 :c 3})      ;=> {:b 2}

  Curried – arities with ... return a fn expecting the remaining args."
  ([pred] (fn [fa] (filter pred fa)))
  ([pred fa]
   ;; Any truthy pred result wraps the original element unchanged in just, so nil elements survive
   ;; too: (filter nil? [nil 1]) gives [nil]. For maps, pred sees only values because mapMaybe-map
   ;; applies a->mb to values.
   (mapMaybe (fn [a] (if (pred a) (just a) nothing)) fa)))

(defn drain
  "drain :: Filterable f => f a -> f b
   https://hackage.haskell.org/package/witherable/docs/Witherable.html#v:drain
   Empty a filterable, discarding all elements.

   In Haskell, drain is notable for changing the element type (f a -> f b) —
   possible only because Filterable can remove ALL elements, leaving the empty
   shell. In Clojure's untyped collections this is equivalent to (empty coll),
   but drain works uniformly on any Filterable, including Maybe (→ nothing)
   and Either with Monoid context (Right → Left mempty, Left → Left).

   Laziness: on lazy seqs, drain is lazy — not realized until forced. On
   infinite seqs, (seq (drain (range))) loops forever, same as
   (seq (clojure.core/filter (constantly false) (range))). Both scan an
   infinite stream for a match that never comes.

   Example:
     (drain [1 2 3])     ;=> []
     (drain (just 1))    ;=> nothing
     (drain {:a 1 :b 2}) ;=> {}"
  [fa]
  ;; Every element maps to nothing, so each collection comes back empty with its own type, a Just
  ;; becomes nothing, and a Nothing is returned as is.
  (mapMaybe (constantly nothing) fa))

(defn- mapMaybe-seq
  "Lazy seq implementation. Preserves laziness for large/infinite seqs."
  [a->mb s]
  ;; Nothing runs until the seq is realized, so a->mb is called once per element and only as
  ;; elements are consumed; side effects in a->mb happen then.
  (lazy-seq
    ;; An empty or exhausted input gives nil, which the lazy-seq realizes as an empty seq.
    (when-let [s (seq s)]
      (let [mb (a->mb (first s))]
        ;; Uses just? rather than truthiness, so a Just that wraps nil or false is still kept.
        (if (just? mb)
          (cons (from-just mb) (mapMaybe-seq a->mb (rest s)))
          ;; A dropped element conses nothing and moves straight on to the rest, still inside a
          ;; lazy-seq.
          (mapMaybe-seq a->mb (rest s)))))))

(defn- mapMaybe-vec
  "Eager vector implementation. Uses transient for O(1) amortized conj.
   WHY with-meta: transients lose metadata. Restore it from the original
   vector so metadata-carrying collections round-trip correctly."
  [a->mb v]
  ;; The transient returned by each conj! must be threaded on as acc; the old transient must not be
  ;; reused.
  (-> (reduce (fn [acc a]
                (let [mb (a->mb a)]
                  (if (just? mb)
                    (conj! acc (from-just mb))
                    acc)))
          (transient [])
          v)
      persistent!
      ;; Metadata is re-attached after persistent!, so the result carries the input vector's
      ;; metadata.
      (with-meta (meta v))))

(defn- mapMaybe-map
  "Eager map implementation. Applies a->mb to values, preserves keys.
   Entries where a->mb returns Nothing are removed entirely.
   Uses (empty m) to preserve the concrete map type — sorted-map stays
   sorted-map, PersistentArrayMap stays PersistentArrayMap in CLJS.
   Branches once on IEditableCollection: transient path for hash/array maps,
   persistent fallback for sorted maps (which don't support transients).
   WHY record guard: defrecords have fixed fields — filtering fields out is
   nonsensical (the result wouldn't satisfy the record's constructor). Throw
   early with a clear message instead of producing a broken plain map."
  [a->mb m]
  ;; Records implement IPersistentMap and so are dispatched here; the check throws ex-info, whose
  ;; data holds :type, before any value is mapped.
  (when (record? m)
    (throw (ex-info (str "mapMaybe on records is not supported — records have fixed fields."
                        " Got: " (type m))
                    {:type (type m)})))
  ;; editable? is decided once, and init, put and the final persistent! must all agree with it.
  ;; (sorted-map :a 1 :b 2), filtered by odd? values, takes the plain assoc path and returns a
  ;; sorted map {:a 1}.
  (let [editable? (instance? clojure.lang.IEditableCollection m)
        init (if editable? (transient (empty m)) (empty m))
        put (if editable? assoc! assoc)
        result (reduce-kv (fn [acc k v]
                            (let [mb (a->mb v)]
                              (if (just? mb)
                                (put acc k (from-just mb))
                                acc)))
                 init m)]
    ;; persistent! is called only on the transient path, since the assoc path already holds a
    ;; persistent map.
    (with-meta (if editable? (persistent! result) result) (meta m))))

(defn- mapMaybe-set
  "Eager set implementation.
   Uses (empty s) to preserve the concrete set type (e.g. sorted-set).
   Branches on IEditableCollection: transient for hash sets, persistent
   for sorted sets (which don't support transients).
   WHY with-meta: same as mapMaybe-vec — transients lose metadata."
  [a->mb s]
  ;; Results are added to a set, so distinct inputs that map to equal values collapse: #{1 2}
  ;; mapped with (comp just (constantly 0)) gives #{0}.
  (let [editable? (instance? clojure.lang.IEditableCollection s)
        init (if editable? (transient (empty s)) (empty s))
        add (if editable? conj! conj)
        result (reduce (fn [acc a]
                         (let [mb (a->mb a)]
                           (if (just? mb)
                             (add acc (from-just mb))
                             acc)))
                 init s)]
    (with-meta (if editable? (persistent! result) result) (meta s))))

(extend-protocol Filterable
  clojure.lang.ISeq
  ;; A lazy seq is returned rather than the input's concrete seq type.
  (-mapMaybe [fa a->mb] (mapMaybe-seq a->mb fa))

  clojure.lang.PersistentList$EmptyList
  ;; An empty list always gives a new empty list and a->mb is never called.
  (-mapMaybe [_fa _a->mb] '())

  clojure.lang.Cons
  ;; Cons cells share the lazy seq helper with ISeq.
  (-mapMaybe [fa a->mb] (mapMaybe-seq a->mb fa))

  clojure.lang.IPersistentVector
  (-mapMaybe [fa a->mb] (mapMaybe-vec a->mb fa))

  clojure.lang.IPersistentMap
  (-mapMaybe [fa a->mb] (mapMaybe-map a->mb fa))

  clojure.lang.IPersistentSet
  (-mapMaybe [fa a->mb] (mapMaybe-set a->mb fa))

  clojure.lang.PersistentQueue
  ;; The lazy result is fully realized by into; conj on a queue adds at the rear, so the input
  ;; order is kept.
  (-mapMaybe [fa a->mb]
    (into clojure.lang.PersistentQueue/EMPTY
      (mapMaybe-seq a->mb fa)))

  hyperfiddle.ct.maybe.Just
  ;; Returns exactly what a->mb returns, without re-wrapping, so a->mb must yield a Maybe; this
  ;; makes mapMaybe on a Just act as Maybe bind, which composition-law relies on.
  (-mapMaybe [fa a->mb] (a->mb (from-just fa)))

  hyperfiddle.ct.maybe.Nothing
  ;; The function is never called; the same Nothing is returned.
  (-mapMaybe [fa _a->mb] fa))

;; Laws:
;; mapMaybe Just     = id                                          — Identity law
;; mapMaybe (Just . f) = fmap f                                    — Conservation law
;; mapMaybe f . mapMaybe g = mapMaybe (\a -> f =<< g a)           — Composition law

(defn conservation-law
  "Conservation: mapMaybe (Just . f) = fmap f.
   If the mapping function always keeps, mapMaybe degenerates to fmap."
  [f fa]
  ;; Compares with =, so a lazy seq from mapMaybe can equal the fmap result of a list or vector of
  ;; the same elements.
  (= (mapMaybe (comp just f) fa)
    (fmap f fa)))

(defn identity-law
  "Identity: mapMaybe Just = id.
   Wrapping every element in Just and unwrapping is a no-op."
  [fa]
  ;; With a set or map input, wrapping in just keeps every element, so the result equals the input.
  (= (mapMaybe just fa) fa))

(defn composition-law
  "Composition: mapMaybe f . mapMaybe g = mapMaybe (f <=< g).
   Two filter passes can always be fused into one.
   f and g are Kleisli arrows (a -> Maybe b). The Kleisli composition
   (f <=< g) a = (g a) >>= f, which for Maybe is: apply g, if Just b
   then apply f to b, if Nothing then Nothing. In Clojure, mapMaybe on
   a Maybe value IS bind, so (f <=< g) a = (mapMaybe f (g a))."
  [f g fa]
  (= (mapMaybe f (mapMaybe g fa))
     ;; The inner mapMaybe runs on the Maybe returned by g, so it calls f only when g returned a
     ;; Just and passes a Nothing through unchanged.
     (mapMaybe (fn [a] (mapMaybe f (g a))) fa)))
