;; Tests navigator6 components on the plain host, where a render gives [edit, tree] and the
;; components write to the dynamic router/route. The helpers record token acks in an atom, root
;; local state so it addresses slot 0, capture a dynamic value from inside a body, and collect a
;; tree's strings. The tests cover route state, search, sorting, selection, cell rendering, form
;; edit merging and edn input.
(ns hyperfiddle.navigator6-test
  (:require [clojure.edn :as edn]
            [clojure.test :refer [deftest is testing]]
            [hyperfiddle.ct.cofree :refer [unwrap]]
            [hyperfiddle.ct.either :refer [right from-right]]
            [hyperfiddle.electric-dom3 :as dom]
            [hyperfiddle.electric3 :as e]
            [hyperfiddle.hfql2 :as hfql]
            [hyperfiddle.hfql2.protocols :as p]
            [hyperfiddle.navigator6.example :as example]
            [hyperfiddle.navigator6.forms6 :as forms6]
            [hyperfiddle.navigator6.rendering :as rendering]
            [hyperfiddle.navigator6.search :as search]
            [hyperfiddle.navigator6.selection :as selection]
            [hyperfiddle.navigator6.sorting :as sorting]
            [hyperfiddle.navigator6.state :as state]
            [hyperfiddle.router5 :as router]
            [hyperfiddle.ui.codemirror-forms5 :as cm-forms]))

;; When committed, the token records k; when called with an error, it records [k err].
(defn- token [!acks k] (fn ([] (swap! !acks conj k)) ([err] (swap! !acks conj [k err]))))

;; Depth -1 makes the with-local-state inside address slot 0 of the route.
(defn- in-state [Body] (binding [state/*depth -1] (state/with-local-state ::state/route (Body))))

;; Body is handed a function to call in place of its child. That function saves F's value and
;; returns nil, so no edit goes up.
(defn- seen "What (F) gives inside Body, which returns no edit." [Body F]
  (let [!v (atom nil)] (Body #(do (reset! !v (F)) nil)) @!v))

;; tree-seq descends only into vectors, so attribute maps are skipped and only text children are
;; collected.
(defn- texts [tree] (filter string? (tree-seq vector? seq tree)))

(deftest route-state
  (let [!acks (atom [])]
    (binding [router/route [{:a 1} {:b 2}]]
      ;; The edit is [token command]. UpdateState! is handled at this level and nothing is returned
      ;; upward.
      (is (nil? (in-state #(vector (token !acks :u) [`state/UpdateState! assoc :k 1]))) "handled: consumed")
      (is (= [{:a 1 :k 1} {:b 2}] router/route) "UpdateState! replaces the slot, keeps the others")
      (in-state #(vector (token !acks :r) [`state/ReplaceState! assoc :k 2]))
      (is (= [{:a 1 :k 2}] router/route) "ReplaceState! navigates to the route up to this depth")
      (is (= [:u :r] @!acks))
      ;; Two more nested levels inside in-state address slot 2, past the end of the one-slot route.
      (is (= {} (seen #(in-state (fn [] (state/with-local-state ::state/route (state/with-local-state ::state/route (%)))))
                      #(do state/*local-state)))
          "a depth past the route reads as {}"))
    (binding [router/route []]
      ;; One nested level writes slot 1 of an empty route, and slot 0 is filled with {}.
      (in-state (fn [] (state/with-local-state ::state/route (vector (token !acks :n) [`state/UpdateState! assoc :k 3]))))
      (is (= [{} {:k 3}] router/route) "a write past the route lands at its depth"))
    ;; An unknown key fails at macro expansion, not at run time.
    (is (thrown? Exception (macroexpand '(hyperfiddle.navigator6.state/with-local-state :unknown 1))))))

(defn- app [] (example/App '{* [:name :age]} example/people))

(deftest search-filters-rows-by-the-needle-in-the-route
  (binding [router/route []]
    ;; The first render sends the typed needle up as an edit, which lands in the route under
    ;; ::example/needle.
    (binding [dom/*typed* {::search/search "BO"}] (dom/render app))
    (is (= [{::example/needle "BO"}] router/route) "the typed needle goes into the route")
    ;; The second render reads "BO" from the route. The keyword header texts are removed, leaving
    ;; the title and bob's two cells.
    (is (= ["people" "\"bob\"" "27"] (remove #(= \: (first %)) (texts (second (dom/render app))))))
    (set! router/route [{::example/needle ""}])
    (is (= 3 (count (filter #(and (vector? %) (= "row" (:class (second %)))) (tree-seq vector? seq (second (dom/render app))))))
        "an empty needle keeps all rows")
    (set! router/route [{::example/needle "zz"}])
    (is (= ["people" ":name" ":age"] (texts (second (dom/render app)))) "no match: the header and no rows"))
  (testing "rows of a map match on their key; the streamy search counts matches"
    (let [rowTs (unwrap (hfql/pullT '{* [:age]} {"ann" {:age 1} "bob" {:age 2}}))]
      ;; With true, the rows of a map are matched on their keys: "an" matches only "ann".
      (is (= ["ann"] (map hfql/symbolic-edge ((search/eager-search-BIG-O-N-SQUARE true) {} rowTs [] "an"))))
      ;; Calling the result gives a sequence whose last element starts with the match count: only
      ;; bob's age 2 contains "2".
      (is (= 1 (first (last (((search/eager-search-BIG-O-N-SQUARE-streamy) {} rowTs (unwrap (first rowTs)) "2")))))))))

(deftest sorting-rows-by-a-column
  (let [rowTs (unwrap (hfql/pullT '{* [:n]} [{:n 2} {:n nil} {:n 3} {:n 1}]))
        [columnT] (unwrap (first rowTs))
        ns-of #(map (fn [rowT] (:n (from-right nil (hfql/nav* rowT)))) %)]
    (is (= [1 2 3 nil] (ns-of (sorting/sort-rows-by-columns [[columnT '<]] rowTs))))
    (is (= [3 2 1 nil] (ns-of (sorting/sort-rows-by-columns [[columnT '>]] rowTs))) "nils last both ways")
    ;; '. leaves the rows in their input order.
    (is (= [2 nil 3 1] (ns-of (sorting/sort-rows-by-columns [[columnT '.]] rowTs))))
    (let [mixed (unwrap (hfql/pullT '{* [:n]} [{:n 2} {:n "a"}]))]
      (is (= mixed (sorting/sort-rows-by-columns [[columnT '<]] mixed)) "incomparable: unsorted"))
    ;; Sorted reads *sort-spec* and hands the sorted rows to its continuation, here identity.
    (is (= [1 2 3 nil] (ns-of (binding [sorting/*sort-spec* [[columnT '<]]] (sorting/Sorted rowTs identity)))))))

(deftest selecting-a-row-stores-its-coordinates
  (let [tableT (hfql/pullT '{* [:name]} 'people example/people nil)
        select! #(in-state (fn [] (selection/with-local-selection ::sel (fn [[_ i]] (get example/people i))
                                    [(fn []) [`selection/SetSelection! [%2 (constantly %1)]]])))]
    (binding [router/route []]
      (select! tableT (second (unwrap tableT)))
      ;; The stored coordinates are [table edge, row index], so the second row is ['people 1].
      (is (= [{::sel ['people 1]}] router/route))
      ;; Reading the selection back resolves index 1 to the second person's map.
      (is (= (second example/people)
             (seen #(in-state (fn [] (selection/with-local-selection ::sel (fn [[_ i]] (get example/people i)) (%))))
                   #(do selection/*local-selection)))))
    (is (hfql/pull? (selection/select-pull-step tableT)) "a traversal selects its first row")
    (is (nil? (selection/select-pull-step (hfql/pullT '{* []} []))))
    (is (hfql/pull? (selection/select-pull-step (first (unwrap (second (unwrap tableT)))))) "a cell is wrapped")))

;; The resolver for `boom always throws, which gives the cell that fails.
(defmethod p/-hfql-resolve `boom [_] (throw (ex-info "boom" {})))

(deftest rendering-cells
  (let [tree #(second (dom/render (fn [] (binding [rendering/*server-pretty {} rendering/*rowT %]
                                           (rendering/Render* %2)))))
        render (comp texts tree)
        rowT (hfql/pullT [:v :s `(boom)] nil {:v [1 2 3] :s (apply str (repeat 200 "x"))} nil)
        [v s b] (unwrap rowT)]
    ;; A vector shows its first element, an ellipsis and its size.
    (is (= ["[1 …] 3 elements"] (render rowT v)))
    ;; 100 characters plus the two quotes of the printed string give 102.
    (is (= 102 (count (first (render rowT s)))) "strings are cut to 100 characters")
    (is (= [:root {:data-error true} "\"boom\""] (tree rowT b)) "a failing cell renders its error")
    (is (= "≥10000 items · truncated" (rendering/format-count 10000 10000 false)))
    ;; [1 2] is the anchor under the rendered tree's root. relativize-link-path nests 'x under the
    ;; current path.
    (is (= [:a {:href "[. [x]]"} "1"] (get-in (dom/render (fn [] (router/Link (rendering/relativize-link-path 'x) #(dom/text 1)))) [1 2])))))

(deftest form-edits-are-merged
  (let [!acks (atom [])
        formT (hfql/pullT [:a :b] {:a 1 :b 2})
        [t F] (forms6/FreeT-MergeEdits [[(token !acks 1) {:a 10}] [(token !acks 2) {:b 20}]] (constantly formT))]
    (is (= (right {:a 10 :b 20}) (hfql/nav* (F))))
    (is (= [(right 10) (right 20)] (map hfql/nav* (unwrap (F)))))
    ;; Calling the merged token commits both tokens in their order.
    (t)
    (is (= [1 2] @!acks))
    ;; With no edits there is no token, and the form comes back unchanged.
    (let [[t F] (forms6/FreeT-MergeEdits [] (constantly formT))]
      (is (nil? t))
      (is (identical? formT (F))))))

(deftest edn-input-parses-typed-edn
  (let [parse (fn [s] (try (edn/read-string s) (catch Exception e e)))
        input #(binding [dom/*typed* {"f" %}] (dom/render (fn [] (cm-forms/EdnInput! :x %2 :id "f" :Parse parse))))
        [[_ {x :x}] tree] (input "{:a 1}" nil)]
    (is (= {:a 1} x))
    (is (nil? (:data-errormessage (second tree))))
    (let [[[_ {x :x}] tree] (input "{:a" nil)]
      ;; parse returns the exception rather than throwing, so it comes back as the value.
      (is (instance? Exception x))
      (is (some? (:data-errormessage (second tree))) "bad input is reported"))
    (let [[ret tree] (input nil {:b 2})]
      (is (nil? ret) "no typing: no edit")
      (is (= ["{:b 2}"] (texts tree)) "the value is shown in the editor"))))
