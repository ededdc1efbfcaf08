;; Example: a navigator6 table over a few maps, rendered on the stand-in Electric host. The rows
;; are searched by a needle kept in the route and sorted by their first column (DefaultSort).
;; `-main [needle]` types needle into the search input, renders once so the edit goes up into the
;; route, renders again and prints the tree.
(ns hyperfiddle.navigator6.example
  (:require [clojure.pprint :refer [pprint]]
            [hyperfiddle.ct.cofree :refer [unwrap]]
            [hyperfiddle.electric-dom3 :as dom]
            [hyperfiddle.electric3 :as e]
            [hyperfiddle.hfql2 :as hfql]
            [hyperfiddle.navigator6.rendering :as rendering]
            [hyperfiddle.navigator6.search :as search]
            [hyperfiddle.navigator6.selection :as selection]
            [hyperfiddle.navigator6.sorting :as sorting]
            [hyperfiddle.navigator6.state :as state]
            [hyperfiddle.router5 :as router]))

(def people [{:name "cy" :age 45} {:name "ann" :age 31} {:name "bob" :age 27}])

(e/defn Table [stepT]
  (let [rowTs (unwrap stepT)
        columnTs (unwrap (first rowTs))]
    (dom/div (dom/props {:class "table"})
      (rendering/Step-Title stepT)
      (let [edit (search/SearchInput! false)]
        (dom/div (dom/props {:class "header"})
          (doseq [columnT columnTs] (dom/span (dom/text (pr-str (hfql/symbolic-edge columnT))))))
        (binding [sorting/*sort-spec* (sorting/DefaultSort rowTs)]
          (search/Filtered (search/eager-search-BIG-O-N-SQUARE false) (count rowTs) rowTs columnTs
            (e/fn [rowTs]
              (sorting/Sorted rowTs
                (e/fn [rowTs]
                  (doseq [rowT rowTs]
                    (binding [rendering/*rowT rowT]
                      (dom/div (dom/props {:class "row"})
                        (doseq [cellT (unwrap rowT)] (dom/span (rendering/Render* cellT)))))))))))
        edit))))

(e/defn App [query coll]
  (binding [state/*depth -1
            rendering/*server-pretty {}
            selection/*parent-selection-symbolic nil]
    (state/with-local-state ::state/route
      (search/with-local-search ::needle
        (Table (hfql/pullT query 'people coll nil))))))

(defn -main [& [needle]]
  (binding [router/route []]
    (binding [dom/*typed* (if needle {::search/search needle} {})]
      (dom/render #(App '{* [:name :age]} people)))
    (pprint (second (dom/render #(App '{* [:name :age]} people)))))
  (shutdown-agents))
