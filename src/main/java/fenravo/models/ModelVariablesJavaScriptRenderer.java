/*
 * Builds the inline script block of the model report page and appends it to a caller-owned
 * StringBuilder. The block declares two page-level constants, data for the model variable charts
 * and epwData for the per-model weather file records, then defines the tab, sub-tab and model-tab
 * switchers and the Plotly rendering functions that read those constants. Charts are drawn lazily:
 * a tab or model switch calls renderChartsForTab or loadEPWCharts, and flags stored on the chart
 * elements keep each chart from being drawn twice. A debounced window resize handler and an
 * initializer, run immediately or on DOMContentLoaded, complete the script.
 */
package fenravo.models;

import java.util.Map;
import java.util.TreeMap;

/**
 * Has only static members; its single entry point writes the whole script element in one pass.
 */
final class ModelVariablesJavaScriptRenderer {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private ModelVariablesJavaScriptRenderer() {
    }

    /**
     * Output order matters: the two data constants are written before the function definitions and
     * the initializer call at the end, so both are assigned by the time initializePage runs. Both
     * maps are keyed by scenario/timeframe name, and the EPW map's inner keys are model names,
     * with the present-day entries keyed by "Original".
     */
    static void appendTo(StringBuilder html,
                         Map<String, Map<String, ModelData>> dataByScenarioTimeframe,
                         Map<String, Map<String, EPWData>> epwDataByScenarioTimeframe) {
        html.append("<script>\n");
        html.append("    const data = ");
        // The encoder's text is emitted as the right-hand side of a JavaScript const declaration,
        // so it has to be a single JavaScript expression, such as an object literal.
        html.append(ModelVariablesChartDataEncoder.generateModelData(dataByScenarioTimeframe));
        html.append(";\n");
        html.append("    const epwData = ");

        // If OriginalInput and PresentDay share the same "Original" EPWData instance,
        // embed it only once and alias OriginalInput to PresentDay in the script.
        TreeMap<String, Map<String, EPWData>> embedded = new TreeMap<>(epwDataByScenarioTimeframe);
        // The copy is a TreeMap over the caller's outer map, so removing a key below leaves the
        // caller's map untouched while the inner maps are still shared; its iteration follows
        // sorted key order.
        Map<String, EPWData> control = embedded.get("PresentDay");
        Map<String, EPWData> input = embedded.get("OriginalInput");
        // The test uses ==, so it passes only when both inner maps return the same object, not
        // merely equal contents. If neither map holds an "Original" entry, both lookups return
        // null and the test also passes.
        boolean shared = input != null && control != null && input.get("Original") == control.get("Original");
        if (shared) {
            // When the two entries are shared, dropping OriginalInput here keeps the same weather
            // records from being serialized twice into the page.
            embedded.remove("OriginalInput");
        }
        html.append(ModelVariablesChartDataEncoder.generateEpwData(embedded));
        if (shared) {
            // This alias statement sits between the epwData literal and the closing semicolon
            // appended next, so both statements end properly. Reassigning a property of a const
            // object is allowed in JavaScript, and afterwards epwData.OriginalInput refers to the
            // same object as epwData.PresentDay.
            html.append(";\n    epwData.OriginalInput = epwData.PresentDay");
        }
        html.append(";\n\n");
        // tabId is the tab's identifier after sanitizing, matching the 'tab_' + tabId element id.
        // The button to highlight comes from the argument, then the browser's current event
        // target, and last a scan of every main tab button's onclick text.
        html.append("    function showMainTab(tabId, buttonElement) {\n");
        html.append("        document.querySelectorAll('.tab-content').forEach(c => c.classList.remove('active'));\n");
        html.append("        document.querySelectorAll('#mainTabs .tab-button').forEach(b => b.classList.remove('active'));\n");
        html.append("        const tab = document.getElementById('tab_' + tabId);\n");
        html.append("        if (tab) tab.classList.add('active');\n");
        html.append("        if (buttonElement) {\n");
        html.append("            buttonElement.classList.add('active');\n");
        html.append("        } else if (event && event.target) {\n");
        html.append("            event.target.classList.add('active');\n");
        html.append("        } else {\n");
        html.append("            // Find button by onclick attribute\n");
        html.append("            const buttons = document.querySelectorAll('#mainTabs .tab-button');\n");
        html.append("            buttons.forEach(function(btn) {\n");
        html.append("                const onclick = btn.getAttribute('onclick');\n");
        // The match looks for the literal text showMainTab('<tabId>' in the attribute, so it works
        // only when the button's onclick calls showMainTab with the id in single quotes.
        html.append("                if (onclick && onclick.includes(\"showMainTab('\" + tabId + \"'\")) {\n");
        html.append("                    btn.classList.add('active');\n");
        html.append("                }\n");
        html.append("            });\n");
        html.append("        }\n");
        html.append("        // If Present Day tab, ensure EPW subtab is active and load charts\n");
        // Both present-day tabs hold only the 'Original' weather records. Their charts load here
        // only when the EPW sub-tab is already active; otherwise showSubTab loads them when that
        // sub-tab is chosen.
        html.append("        if (tabId === 'PresentDay' || tabId === 'OriginalInput') {\n");
        html.append("            const epwSubtab = document.getElementById('subtab_' + tabId + '_epw');\n");
        html.append("            if (epwSubtab && epwSubtab.classList.contains('active')) {\n");
        // The 100 ms delay lets the newly shown tab take its layout width before Plotly measures
        // the chart containers.
        html.append("                setTimeout(function() {\n");
        html.append("                    if (typeof loadEPWCharts === 'function') {\n");
        html.append("                        loadEPWCharts(tabId, 'Original');\n");
        html.append("                    }\n");
        html.append("                }, 100);\n");
        html.append("            }\n");
        html.append("        } else {\n");
        html.append("            // For other tabs, render model variable charts if in model subtab\n");
        html.append("            setTimeout(function() {\n");
        // Model charts render only when the active sub-tab's id ends in _model. Charts inside the
        // hidden EPW sub-tab are left alone.
        html.append("                const activeSubTab = tab ? tab.querySelector('.subtab-content.active') : null;\n");
        html.append("                if (activeSubTab && activeSubTab.id && activeSubTab.id.endsWith('_model')) {\n");
        html.append("                    if (typeof renderChartsForTab === 'function') {\n");
        html.append("                        renderChartsForTab(tabId);\n");
        html.append("                    }\n");
        html.append("                }\n");
        html.append("                // Resize charts in the active tab\n");
        html.append("                if (tab) {\n");
        // Only divs whose data-rendered flag is 'true' are resized, because renderChartsForTab
        // sets that flag only after Plotly.newPlot has resolved; an empty div is never passed to
        // Plotly.
        html.append("                    tab.querySelectorAll('[id^=\"chart_\"]').forEach(function(chartDiv) {\n");
        html.append("                        if (chartDiv.dataset.rendered === 'true') {\n");
        html.append("                            Plotly.Plots.resize(chartDiv);\n");
        html.append("                        }\n");
        html.append("                    });\n");
        html.append("                }\n");
        html.append("            }, 100);\n");
        html.append("        }\n");
        html.append("    }\n\n");
        // Reads the browser's global event for the clicked button, so it has to be called from a
        // click handler. subTabType is either 'model' or 'epw', the suffix of the sub-tab element
        // ids.
        html.append("    function showSubTab(mainTabId, subTabType) {\n");
        html.append("        const subTabs = document.querySelectorAll('#subtab_' + mainTabId + '_model, #subtab_' + mainTabId + '_epw');\n");
        html.append("        subTabs.forEach(t => t.classList.remove('active'));\n");
        html.append("        const subTabButtons = document.querySelectorAll('#subTabs_' + mainTabId + ' .tab-button');\n");
        html.append("        subTabButtons.forEach(b => b.classList.remove('active'));\n");
        html.append("        const subTabElement = document.getElementById('subtab_' + mainTabId + '_' + subTabType);\n");
        html.append("        if (subTabElement) subTabElement.classList.add('active');\n");
        html.append("        event.target.classList.add('active');\n");
        html.append("        // If switching to model subtab, render charts\n");
        html.append("        if (subTabType === 'model') {\n");
        html.append("            setTimeout(function() {\n");
        html.append("                if (typeof renderChartsForTab === 'function') {\n");
        html.append("                    renderChartsForTab(mainTabId);\n");
        html.append("                }\n");
        html.append("            }, 100);\n");
        html.append("        }\n");
        html.append("        // If switching to EPW tab, load the first model's EPW data\n");
        html.append("        if (subTabType === 'epw') {\n");
        html.append("            // Handle Present Day case (no model tabs)\n");
        // Present-day tabs have no model tabs, so their weather charts always load under the fixed
        // model key 'Original'.
        html.append("            if (mainTabId === 'PresentDay' || mainTabId === 'OriginalInput') {\n");
        html.append("                loadEPWCharts(mainTabId, 'Original');\n");
        html.append("            } else {\n");
        // Elsewhere the model comes from the active model-tab button, and its trimmed text is used
        // as the key into epwData, so the button label must equal the model name exactly.
        html.append("                const firstModelTab = document.querySelector('#modelTabs_' + mainTabId + ' .tab-button.active');\n");
        html.append("                if (firstModelTab) {\n");
        html.append("                    const modelName = firstModelTab.textContent.trim();\n");
        html.append("                    loadEPWCharts(mainTabId, modelName);\n");
        html.append("                }\n");
        html.append("            }\n");
        html.append("        }\n");
        html.append("        // Resize charts when switching subtabs\n");
        // This resize runs whichever sub-tab was chosen, but again only for charts flagged as
        // rendered.
        html.append("        setTimeout(function() {\n");
        html.append("            if (subTabElement) {\n");
        html.append("                subTabElement.querySelectorAll('[id^=\"chart_\"]').forEach(function(chartDiv) {\n");
        html.append("                    if (chartDiv.dataset.rendered === 'true') {\n");
        html.append("                        Plotly.Plots.resize(chartDiv);\n");
        html.append("                    }\n");
        html.append("                });\n");
        html.append("            }\n");
        html.append("        }, 100);\n");
        html.append("    }\n\n");
        // Switches the visible model panel inside a tab's EPW sub-tab. Like showSubTab, it reads
        // the global click event and so must be called from a click handler.
        html.append("    function showModelTab(mainTabId, modelName) {\n");
        html.append("        const modelContents = document.querySelectorAll('#subtab_' + mainTabId + '_epw .model-content');\n");
        html.append("        modelContents.forEach(c => c.classList.remove('active'));\n");
        html.append("        const modelTabButtons = document.querySelectorAll('#modelTabs_' + mainTabId + ' .tab-button');\n");
        html.append("        modelTabButtons.forEach(b => b.classList.remove('active'));\n");
        // Every character outside A-Z, a-z and 0-9 becomes an underscore, e.g. 'Model-A v2' gives
        // 'Model_A_v2'. The same rule is used in loadEPWCharts, so the panel id and the chart
        // container id agree.
        html.append("        const modelId = modelName.replace(/[^a-zA-Z0-9]/g, '_');\n");
        // No null check here: the modelContent element for this tab and model must exist, or the
        // call throws before the charts load.
        html.append("        document.getElementById('modelContent_' + mainTabId + '_' + modelId).classList.add('active');\n");
        html.append("        event.target.classList.add('active');\n");
        html.append("        loadEPWCharts(mainTabId, modelName);\n");
        html.append("        // Resize charts after switching model tab\n");
        // The delay is 200 ms instead of 100, giving loadEPWCharts time to build and draw the four
        // charts before they are resized; resize errors are swallowed.
        html.append("        setTimeout(function() {\n");
        html.append("            const modelContent = document.getElementById('modelContent_' + mainTabId + '_' + modelId);\n");
        html.append("            if (modelContent) {\n");
        html.append("                modelContent.querySelectorAll('[id^=\"epw\"]').forEach(function(chartDiv) {\n");
        html.append("                    if (chartDiv.id && (chartDiv.id.startsWith('epwLineChart_') || chartDiv.id.startsWith('epwHeatmap_') || chartDiv.id.startsWith('epwDailyProfile_') || chartDiv.id.startsWith('epwWindRose_'))) {\n");
        html.append("                        try { Plotly.Plots.resize(chartDiv); } catch(e) {}\n");
        html.append("                    }\n");
        html.append("                });\n");
        html.append("            }\n");
        html.append("        }, 200);\n");
        html.append("    }\n\n");
        html.append("    // Render all charts\n");
        // The tab id is sanitized, so the matching scenario/timeframe key is found by applying the
        // same sanitizer to each key of data, e.g. 'Scen-1 2050' becomes 'Scen_1_2050'. With no
        // match it returns without doing anything.
        html.append("    const renderRetryPending = {};\n");
        html.append("    function renderChartsForTab(tabId) {\n");
        html.append("        const scenarioTimeframe = Object.keys(data).find(st => st.replace(/[^a-zA-Z0-9]/g, '_') === tabId);\n");
        html.append("        if (!scenarioTimeframe) return;\n");
        html.append("        Object.keys(data[scenarioTimeframe]).forEach(function(variable) {\n");
        html.append("            const chartId = 'chart_' + tabId + '_' + variable;\n");
        html.append("            const chartDiv = document.getElementById(chartId);\n");
        // The rendered flag makes repeated calls cheap: charts already drawn, and variables with
        // no chart div, are skipped.
        html.append("            if (!chartDiv || chartDiv.dataset.rendered === 'true') return;\n");
        html.append("            // Check if container has proper width before rendering\n");
        // A width under 100 px means the tab is still hidden or not laid out. Returning inside
        // forEach skips only this variable, and at most one full retry per tab is pending, run 100
        // ms later, which again skips the charts already rendered.
        html.append("            const containerWidth = chartDiv.offsetWidth || chartDiv.clientWidth;\n");
        html.append("            if (containerWidth < 100) {\n");
        html.append("                // Container not sized yet, wait and retry\n");
        html.append("                if (!renderRetryPending[tabId]) {\n");
        html.append("                    renderRetryPending[tabId] = true;\n");
        html.append("                    setTimeout(function() { renderRetryPending[tabId] = false; renderChartsForTab(tabId); }, 100);\n");
        html.append("                }\n");
        html.append("                return;\n");
        html.append("            }\n");
        html.append("            const traces = data[scenarioTimeframe][variable].traces;\n");
        html.append("            const layout = data[scenarioTimeframe][variable].layout;\n");
        // The rendered flag is set only after the newPlot promise resolves, so resize loops never
        // touch a div Plotly has not finished drawing.
        html.append("            Plotly.newPlot(chartId, traces, layout, {responsive: true, autosize: true}).then(function() {\n");
        html.append("                chartDiv.dataset.rendered = 'true';\n");
        html.append("                // Force resize and relayout after render to ensure legend positioning\n");
        // After 50 ms the chart is resized and its legend moved to a horizontal row centred under
        // the plot at paper y -0.25, replacing whatever legend placement the encoded layout
        // carried.
        html.append("                setTimeout(function() {\n");
        html.append("                    Plotly.Plots.resize(chartId);\n");
        html.append("                    Plotly.relayout(chartId, {\n");
        html.append("                        'legend.orientation': 'h',\n");
        html.append("                        'legend.y': -0.25,\n");
        html.append("                        'legend.yanchor': 'top',\n");
        html.append("                        'legend.x': 0.5,\n");
        html.append("                        'legend.xanchor': 'center'\n");
        html.append("                    });\n");
        html.append("                }, 50);\n");
        html.append("            });\n");
        html.append("        });\n");
        html.append("    }\n");
        html.append("    const EPW_COL = { YEAR: 0, MONTH: 1, DAY: 2, HOUR: 3, TEMP: 6, DEW: 7, RH: 8, PRESSURE: 9, GHI: 13, DNI: 14, DHI: 15, WIND_DIR: 20, WIND_SPEED: 21 };\n\n");
        // Fills one model's weather chart container from the embedded epwData. The container's
        // data-loaded flag makes later calls for the same tab and model return at once, so
        // switching back to a model does not redraw it.
        html.append("    function loadEPWCharts(mainTabId, modelName) {\n");
        html.append("        const modelId = modelName.replace(/[^a-zA-Z0-9]/g, '_');\n");
        html.append("        const container = document.getElementById('epwCharts_' + mainTabId + '_' + modelId);\n");
        html.append("        if (!container) return;\n");
        html.append("        if (container.dataset.loaded === 'true') return;\n");
        // The loader markup shows only until renderEPWCharts replaces the container's contents or
        // one of the error messages below does.
        html.append("        container.innerHTML = '<div class=\"loader\"></div><p>Loading EPW data for ' + modelName + '...</p>';\n");
        html.append("        \n");
        html.append("        // Handle Present Day case\n");
        html.append("        let scenarioTimeframe;\n");
        // Present-day tab ids are used unchanged as epwData keys. OriginalInput resolves even when
        // it was removed before encoding, because the alias statement at the top of the script
        // restores that property.
        html.append("        if (mainTabId === 'PresentDay' || mainTabId === 'OriginalInput') {\n");
        html.append("            scenarioTimeframe = mainTabId;\n");
        html.append("        } else {\n");
        html.append("            // Get scenario and timeframe from mainTabId\n");
        // Other tabs use the same reverse lookup as renderChartsForTab, comparing each sanitized
        // epwData key with the tab id.
        html.append("            scenarioTimeframe = Object.keys(epwData).find(st => st.replace(/[^a-zA-Z0-9]/g, '_') === mainTabId);\n");
        html.append("        }\n");
        html.append("        \n");
        html.append("        if (!scenarioTimeframe) {\n");
        html.append("            container.innerHTML = '<p>Error: Could not find scenario/timeframe.</p>';\n");
        html.append("            return;\n");
        html.append("        }\n");
        html.append("        \n");
        html.append("        // Get EPW data from embedded data\n");
        html.append("        const epwDataForScenario = epwData[scenarioTimeframe];\n");
        // Lookup here uses the raw model name, not the sanitized id, so modelName must equal the
        // inner map key exactly.
        html.append("        if (!epwDataForScenario || !epwDataForScenario[modelName]) {\n");
        html.append("            container.innerHTML = '<p>No EPW data available for ' + modelName + '.</p>';\n");
        html.append("            return;\n");
        html.append("        }\n");
        html.append("        \n");
        html.append("        // Render charts with embedded data\n");
        html.append("        renderEPWCharts(container, epwDataForScenario[modelName], mainTabId + '_' + modelId);\n");
        // The loaded flag is set only on success. After the error messages above it stays unset,
        // so a later call tries the lookup again.
        html.append("        container.dataset.loaded = 'true';\n");
        html.append("    }\n\n");
        // epwData and data here are parameters and locals that shadow the page-level constants.
        // The argument holds a data array of hourly records plus a metaData object, and
        // chartPrefix, tab id plus model id, keeps element ids unique across all tabs and models.
        html.append("    function renderEPWCharts(container, epwData, chartPrefix) {\n");
        html.append("        const data = epwData.data;\n");
        html.append("        const metaData = epwData.metaData;\n");
        html.append("        \n");
        // An empty record array gives a short message instead of empty charts.
        html.append("        if (data.length === 0) {\n");
        html.append("            container.innerHTML = '<p>No EPW data available.</p>';\n");
        html.append("            return;\n");
        html.append("        }\n");
        html.append("        \n");
        html.append("        // Create variable selector and charts\n");
        html.append("        let html = '<div class=\"card\"><h3>Select Variable</h3>';\n");
        // The change handler passes only the prefix string and the chosen key. In the Java
        // literal, \\' becomes \' in the emitted script, which yields a single quote around the
        // prefix inside the onchange attribute.
        html.append("        html += '<select id=\"varSelect_' + chartPrefix + '\" onchange=\"updateEPWDashboard(\\'' + chartPrefix + '\\', this.value)\">';\n");
        // Each option value has to equal a property name on the hourly records, because
        // updateEPWDashboard reads d[key] directly.
        html.append("        html += '<option value=\"temp\">Dry Bulb Temperature (°C)</option>';\n");
        html.append("        html += '<option value=\"dew\">Dew Point Temperature (°C)</option>';\n");
        html.append("        html += '<option value=\"rh\">Relative Humidity (%)</option>';\n");
        html.append("        html += '<option value=\"ghi\">Global Horizontal Rad (Wh/m²)</option>';\n");
        html.append("        html += '<option value=\"dni\">Direct Normal Rad (Wh/m²)</option>';\n");
        html.append("        html += '<option value=\"dhi\">Diffuse Horizontal Rad (Wh/m²)</option>';\n");
        html.append("        html += '<option value=\"wind\">Wind Speed (m/s)</option>';\n");
        html.append("        html += '<option value=\"pressure\">Atmospheric Pressure (Pa)</option>';\n");
        html.append("        html += '</select></div>';\n");
        html.append("        \n");
        html.append("        html += '<div class=\"variable-card\"><h3>Time Series (Annual)</h3>';\n");
        html.append("        html += '<div class=\"chart-container\" id=\"epwLineChart_' + chartPrefix + '\"></div></div>';\n");
        html.append("        \n");
        html.append("        html += '<div class=\"variable-card\"><h3>Heatmap (Hour vs Day)</h3>';\n");
        html.append("        html += '<div class=\"chart-container\" id=\"epwHeatmap_' + chartPrefix + '\"></div></div>';\n");
        html.append("        \n");
        html.append("        html += '<div class=\"variable-card\"><h3>Average Daily Profile (by Month)</h3>';\n");
        html.append("        html += '<div class=\"chart-container\" id=\"epwDailyProfile_' + chartPrefix + '\"></div></div>';\n");
        html.append("        \n");
        // The wind rose card starts with the hidden class, and updateEPWDashboard shows it only
        // when the wind variable is selected.
        html.append("        html += '<div class=\"variable-card hidden\" id=\"epwWindRoseCard_' + chartPrefix + '\"><h3>Wind Rose (Frequency & Direction)</h3>';\n");
        html.append("        html += '<div class=\"chart-container\" id=\"epwWindRose_' + chartPrefix + '\"></div></div>';\n");
        html.append("        \n");
        html.append("        container.innerHTML = html;\n");
        html.append("        \n");
        html.append("        // Store EPW data for later use\n");
        // The dataset is parked on window under a prefix-based name so the select's change
        // handler, which has only the prefix, can find it again.
        html.append("        window['epwData_' + chartPrefix] = epwData;\n");
        html.append("        \n");
        html.append("        // Initial render with temperature\n");
        // Temperature is drawn first, matching the first option in the selector.
        html.append("        updateEPWDashboard(chartPrefix, 'temp');\n");
        html.append("    }\n\n");
        // Redraws all charts for one model and variable from the dataset stored on window. It
        // returns quietly if renderEPWCharts has not yet stored data under this prefix.
        html.append("    function updateEPWDashboard(chartPrefix, key) {\n");
        html.append("        const epwData = window['epwData_' + chartPrefix];\n");
        html.append("        if (!epwData) return;\n");
        html.append("        \n");
        html.append("        const data = epwData.data;\n");
        html.append("        const metaData = epwData.metaData;\n");
        html.append("        \n");
        html.append("        // Calculate daily max, min, and average\n");
        html.append("        const dailyData = {};\n");
        html.append("        data.forEach(d => {\n");
        // Month and day are zero-padded, so the month-day keys sort lexically in calendar
        // order; without padding '10' would sort before '2'.
        html.append("            const dateKey = String(d.month).padStart(2, '0') + '-' + String(d.day).padStart(2, '0');\n");
        html.append("            if (!dailyData[dateKey]) {\n");
        html.append("                dailyData[dateKey] = { values: [], month: d.month, day: d.day };\n");
        html.append("            }\n");
        // Only finite values are collected, so null or NaN readings drop out of the daily
        // statistics. A day whose values are all non-finite produces no point below.
        html.append("            if (Number.isFinite(d[key])) dailyData[dateKey].values.push(d[key]);\n");
        html.append("        });\n");
        html.append("        \n");
        html.append("        const dailyDates = [];\n");
        html.append("        const dailyMax = [];\n");
        html.append("        const dailyMin = [];\n");
        html.append("        const dailyAvg = [];\n");
        html.append("        \n");
        // Values spread into Math.max and Math.min: a day with values 12, 15 and 9 gives max 15,
        // min 9 and average 12.
        html.append("        Object.keys(dailyData).sort().forEach(dateKey => {\n");
        html.append("            const day = dailyData[dateKey];\n");
        html.append("            const values = day.values;\n");
        html.append("            if (values.length > 0) {\n");
        // X positions keep month and day but use a fixed year, so every record lands on one shared
        // calendar axis whatever year the weather file names.
        html.append("                dailyDates.push(new Date(2023, day.month - 1, day.day));\n");
        html.append("                dailyMax.push(Math.max(...values));\n");
        html.append("                dailyMin.push(Math.min(...values));\n");
        html.append("                dailyAvg.push(values.reduce((a, b) => a + b, 0) / values.length);\n");
        html.append("            }\n");
        html.append("        });\n");
        html.append("        \n");
        html.append("        // Create tick positions at beginning (1st) of each month\n");
        // Tick marks sit on the first of each month, while the month names are placed separately
        // at the 15th through annotations, which puts the label between two ticks.
        html.append("        const monthTicks = [];\n");
        html.append("        const monthLabels = ['Jan', 'Feb', 'Mar', 'Apr', 'May', 'Jun', 'Jul', 'Aug', 'Sep', 'Oct', 'Nov', 'Dec'];\n");
        html.append("        for (let m = 0; m < 12; m++) {\n");
        html.append("            // First day of month\n");
        html.append("            monthTicks.push(new Date(2023, m, 1));\n");
        html.append("        }\n");
        html.append("        \n");
        html.append("        // Create label positions at the middle of each month (15th day)\n");
        html.append("        const labelPositions = [];\n");
        html.append("        const labelTexts = [];\n");
        html.append("        for (let m = 0; m < 12; m++) {\n");
        html.append("            labelPositions.push(new Date(2023, m, 15));\n");
        html.append("            labelTexts.push(monthLabels[m]);\n");
        html.append("        }\n");
        html.append("        \n");
        html.append("        const labels = { temp: 'Temperature (°C)', dew: 'Dew Point (°C)', rh: 'Relative Humidity (%)', ghi: 'Global Horizontal Rad (Wh/m²)', dni: 'Direct Normal Rad (Wh/m²)', dhi: 'Diffuse Horizontal Rad (Wh/m²)', wind: 'Wind Speed (m/s)', pressure: 'Pressure (Pa)' };\n");
        // An unknown key falls back to the raw key as the axis title.
        html.append("        const label = labels[key] || key;\n");
        html.append("        \n");
        html.append("        // Toggle wind rose visibility\n");
        html.append("        const windRoseCard = document.getElementById('epwWindRoseCard_' + chartPrefix);\n");
        // Selecting wind both shows the card and redraws the wind rose; other variables only hide
        // it, leaving any earlier wind rose drawing in place.
        html.append("        if (key === 'wind') {\n");
        html.append("            if (windRoseCard) windRoseCard.classList.remove('hidden');\n");
        html.append("            renderWindRose(chartPrefix, data);\n");
        html.append("        } else {\n");
        html.append("            if (windRoseCard) windRoseCard.classList.add('hidden');\n");
        html.append("        }\n");
        html.append("        \n");
        html.append("        // Time series chart with daily max, min, and average\n");
        html.append("        const lineChartDiv = document.getElementById('epwLineChart_' + chartPrefix);\n");
        html.append("        if (lineChartDiv) {\n");
        html.append("            const traces = [\n");
        html.append("                { x: dailyDates, y: dailyMax, type: 'scatter', mode: 'lines', line: { width: 1.5, color: '#e74c3c' }, name: 'Daily Max' },\n");
        html.append("                { x: dailyDates, y: dailyAvg, type: 'scatter', mode: 'lines', line: { width: 1.5, color: '#3498db' }, name: 'Daily Average' },\n");
        html.append("                { x: dailyDates, y: dailyMin, type: 'scatter', mode: 'lines', line: { width: 1.5, color: '#2ecc71' }, name: 'Daily Min' }\n");
        html.append("            ];\n");
        html.append("            \n");
        html.append("            // Create annotations for month labels at day 15\n");
        // Annotations use paper coordinates with y 0 and a -10 px shift, which puts each month
        // name just below the plot area where the hidden tick labels would be.
        html.append("            const annotations = labelPositions.map((pos, idx) => ({\n");
        html.append("                x: pos,\n");
        html.append("                y: 0,\n");
        html.append("                xref: 'x',\n");
        html.append("                yref: 'paper',\n");
        html.append("                text: labelTexts[idx],\n");
        html.append("                showarrow: false,\n");
        html.append("                xanchor: 'center',\n");
        html.append("                yanchor: 'top',\n");
        html.append("                yshift: -10\n");
        html.append("            }));\n");
        html.append("            \n");
        html.append("            const layout = {\n");
        html.append("                margin: { t: 20, r: 100, l: 50, b: 60 },\n");
        html.append("                xaxis: {\n");
        html.append("                    title: 'Month',\n");
        html.append("                    type: 'date',\n");
        html.append("                    tickmode: 'array',\n");
        html.append("                    tickvals: monthTicks,\n");
        html.append("                    showticklabels: false, // Hide tick labels, use annotations instead\n");
        html.append("                    ticklen: 5\n");
        html.append("                },\n");
        html.append("                yaxis: { title: label },\n");
        html.append("                annotations: annotations,\n");
        html.append("                hovermode: 'x unified',\n");
        html.append("                legend: { orientation: 'v', x: 1.02, y: 1, xanchor: 'left', yanchor: 'top' }\n");
        html.append("            };\n");
        html.append("            \n");
        // responsive true lets Plotly follow container size changes itself, in addition to the
        // explicit resize calls.
        html.append("            Plotly.newPlot('epwLineChart_' + chartPrefix, traces, layout, {responsive: true});\n");
        html.append("        }\n");
        html.append("        \n");
        html.append("        // Heatmap\n");
        // The heatmap has 24 rows, one per hour. Each record's value is appended to its hour row,
        // so column n of every row is the nth record seen for that hour.
        html.append("        const zData = Array.from({ length: 24 }, () => []);\n");
        html.append("        const xDays = [];\n");
        html.append("        let prevDay = -1;\n");
        html.append("        data.forEach(d => {\n");
        // Hours run 1 to 24 in the records, so hour 1 goes to row 0 and hour 24 to row 23; an hour
        // of 0 or below is clamped into row 0.
        html.append("            let hourIdx = d.hour - 1;\n");
        html.append("            if (hourIdx < 0) hourIdx = 0;\n");
        html.append("            zData[hourIdx].push(d[key]);\n");
        // A new column label is added whenever the day number differs from the previous record's,
        // written as day/month, e.g. '5/3' for the fifth of March.
        html.append("            if (d.day !== prevDay) { xDays.push(d.day + '/' + d.month); prevDay = d.day; }\n");
        html.append("        });\n");
        html.append("        const heatmapDiv = document.getElementById('epwHeatmap_' + chartPrefix);\n");
        html.append("        if (heatmapDiv) {\n");
        html.append("            Plotly.newPlot('epwHeatmap_' + chartPrefix, [{ z: zData, x: xDays, y: Array.from({length: 24}, (_, i) => i + 1), type: 'heatmap', colorscale: 'Viridis', colorbar: { title: '' } }], { margin: { t: 20, r: 20, l: 50, b: 40 }, xaxis: { title: 'Day of Year' }, yaxis: { title: 'Hour of Day' } }, {responsive: true});\n");
        html.append("        }\n");
        html.append("        \n");
        html.append("        // Daily profile by month\n");
        // Sums and counts are kept per month and hour so the average for each cell is sum divided
        // by count.
        html.append("        const sums = Array.from({length: 12}, () => Array(24).fill(0));\n");
        html.append("        const counts = Array.from({length: 12}, () => Array(24).fill(0));\n");
        html.append("        data.forEach(d => {\n");
        html.append("            const mIdx = d.month - 1;\n");
        html.append("            const hIdx = d.hour - 1;\n");
        // Records with a non-finite value or a month or hour outside 1-12 and 1-24 are skipped, so
        // they add to neither sums nor counts.
        html.append("            if (Number.isFinite(d[key]) && mIdx >= 0 && mIdx < 12 && hIdx >= 0 && hIdx < 24) { sums[mIdx][hIdx] += d[key]; counts[mIdx][hIdx]++; }\n");
        html.append("        });\n");
        html.append("        const colorsNorth = ['#2E86C1', '#5DADE2', '#48C9B0', '#52BE80', '#F4D03F', '#EB984E', '#E74c3c', '#D35400', '#F5B041', '#76D7C4', '#85C1E9', '#2874A6'];\n");
        html.append("        const colorsSouth = ['#E74c3c', '#D35400', '#F5B041', '#F4D03F', '#52BE80', '#48C9B0', '#2E86C1', '#5DADE2', '#85C1E9', '#76D7C4', '#EB984E', '#CB4335'];\n");
        // A negative latitude picks the southern list, which starts where the northern list
        // reaches its middle; January in the south gets the same red as July in the north.
        html.append("        const palette = (metaData.lat < 0) ? colorsSouth : colorsNorth;\n");
        html.append("        const monthNames = ['Jan', 'Feb', 'Mar', 'Apr', 'May', 'Jun', 'Jul', 'Aug', 'Sep', 'Oct', 'Nov', 'Dec'];\n");
        html.append("        const traces = monthNames.map((name, mIdx) => {\n");
        // A cell with no valid readings averages to null, which Plotly leaves as a gap instead of
        // plotting zero.
        html.append("            const averages = sums[mIdx].map((sum, hIdx) => { const count = counts[mIdx][hIdx]; return count > 0 ? sum / count : null; });\n");
        html.append("            return { x: Array.from({length: 24}, (_, i) => i + 1), y: averages, type: 'scatter', mode: 'lines', name: name, line: { width: 2, color: palette[mIdx] } };\n");
        html.append("        });\n");
        html.append("        const dailyProfileDiv = document.getElementById('epwDailyProfile_' + chartPrefix);\n");
        html.append("        if (dailyProfileDiv) {\n");
        html.append("            Plotly.newPlot('epwDailyProfile_' + chartPrefix, traces, { margin: { t: 20, r: 100, l: 50, b: 40 }, xaxis: { title: 'Hour of Day (1-24)', dtick: 1 }, yaxis: { title: 'Avg ' + label }, hovermode: 'x unified', legend: { orientation: 'v', x: 1.02, y: 1, xanchor: 'left', yanchor: 'top' } }, {responsive: true});\n");
        html.append("        }\n");
        html.append("        // Resize EPW charts after rendering\n");
        // After 100 ms the three standard charts are resized inside try blocks, so an exception
        // from Plotly on any one of them is caught and the others still resize.
        html.append("        setTimeout(function() {\n");
        html.append("            const lineDiv = document.getElementById('epwLineChart_' + chartPrefix);\n");
        html.append("            const heatmapDiv = document.getElementById('epwHeatmap_' + chartPrefix);\n");
        html.append("            const profileDiv = document.getElementById('epwDailyProfile_' + chartPrefix);\n");
        html.append("            if (lineDiv) try { Plotly.Plots.resize(lineDiv); } catch(e) {}\n");
        html.append("            if (heatmapDiv) try { Plotly.Plots.resize(heatmapDiv); } catch(e) {}\n");
        html.append("            if (profileDiv) try { Plotly.Plots.resize(profileDiv); } catch(e) {}\n");
        html.append("        }, 100);\n");
        html.append("    }\n\n");
        // Bins every hourly wind record by compass sector and speed class and plots each speed
        // class as one barpolar trace of percentages.
        html.append("    function renderWindRose(chartPrefix, data) {\n");
        html.append("        const directions = ['N', 'NNE', 'NE', 'ENE', 'E', 'ESE', 'SE', 'SSE', 'S', 'SSW', 'SW', 'WSW', 'W', 'WNW', 'NW', 'NNW'];\n");
        html.append("        const speedBins = [\n");
        html.append("            { label: '< 2 m/s', max: 2, color: '#48b5c4' },\n");
        html.append("            { label: '2-4 m/s', max: 4, color: '#76c68f' },\n");
        html.append("            { label: '4-6 m/s', max: 6, color: '#a6d96a' },\n");
        html.append("            { label: '6-8 m/s', max: 8, color: '#fdae61' },\n");
        html.append("            { label: '8-10 m/s', max: 10, color: '#f46d43' },\n");
        // The last bin's max of 100 only ends the list; speeds of 100 m/s or more also land in it
        // through the fallback below.
        html.append("            { label: '> 10 m/s', max: 100, color: '#d53e4f' }\n");
        html.append("        ];\n");
        html.append("        \n");
        // counts is a 16 by 6 grid, sector by speed class, built with map so each row is a
        // separate array.
        html.append("        let counts = Array(16).fill(0).map(() => Array(speedBins.length).fill(0));\n");
        html.append("        let totalPoints = 0;\n");
        html.append("        \n");
        html.append("        data.forEach(d => {\n");
        html.append("            const spd = d.wind;\n");
        html.append("            const dir = d.windDir;\n");
        // Calm records with zero speed and records missing speed or direction are left out of both
        // the counts and the total, so percentages are shares of non-calm readings.
        html.append("            if (!Number.isFinite(spd) || !Number.isFinite(dir) || spd === 0) return;\n");
        html.append("            \n");
        // Adding half a sector, 11.25 degrees, centres each 22.5-degree sector on its compass
        // point: 350 degrees gives 361.25 mod 360 = 1.25, sector 0 (N); 100 degrees gives 111.25 /
        // 22.5 = 4.9, sector 4 (E).
        html.append("            const dirIdx = Math.floor(((dir + 11.25) % 360) / 22.5);\n");
        // The first bin whose max exceeds the speed is chosen, so 5 m/s falls in index 2 ('4-6
        // m/s') and exactly 2 m/s in index 1.
        html.append("            let spdIdx = speedBins.findIndex(b => spd < b.max);\n");
        html.append("            if (spdIdx === -1) spdIdx = speedBins.length - 1;\n");
        html.append("            \n");
        html.append("            counts[dirIdx][spdIdx]++;\n");
        html.append("            totalPoints++;\n");
        html.append("        });\n");
        html.append("        \n");
        html.append("        const traces = speedBins.map((bin, i) => {\n");
        // Each value is the sector's share of all counted points in percent, e.g. 30 of 600 points
        // gives 5. With no counted points every value is null.
        html.append("            const rValues = counts.map(dirCounts => totalPoints ? (dirCounts[i] / totalPoints) * 100 : null);\n");
        html.append("            return {\n");
        html.append("                r: rValues,\n");
        html.append("                theta: directions,\n");
        html.append("                name: bin.label,\n");
        html.append("                marker: { color: bin.color },\n");
        html.append("                type: 'barpolar'\n");
        html.append("            };\n");
        html.append("        });\n");
        html.append("        \n");
        html.append("        Plotly.newPlot('epwWindRose_' + chartPrefix, traces, {\n");
        html.append("            font: { size: 12 },\n");
        html.append("            polar: {\n");
        // Overlay mode draws all speed traces from the centre, each bar's length being that bin's
        // own percentage; the angular axis runs clockwise as on a compass.
        html.append("                barmode: 'overlay',\n");
        html.append("                bargap: 0,\n");
        html.append("                radialaxis: { ticksuffix: '%', angle: 45 },\n");
        html.append("                angularaxis: { direction: 'clockwise' }\n");
        html.append("            },\n");
        html.append("            margin: { t: 40, r: 30, l: 30, b: 20 }\n");
        html.append("        }, {responsive: true});\n");
        html.append("    }\n");
        // Called by the debounced resize handler and 500 ms after initialization. Every element
        // whose id starts with chart_ or with one of the four EPW chart prefixes is resized.
        html.append("    function resizeAllCharts() {\n");
        html.append("        // Resize all model variable charts\n");
        html.append("        document.querySelectorAll('[id^=\"chart_\"]').forEach(function(chartDiv) {\n");
        html.append("            if (chartDiv.id && chartDiv.id.startsWith('chart_')) {\n");
        html.append("                try {\n");
        html.append("                    // Ensure margins and legend anchor are maintained on resize to prevent legend overlap\n");
        // Before resizing, the model charts get fixed margins and a top-anchored legend. Charts
        // not yet drawn by Plotly throw, and the try block swallows that.
        html.append("                    Plotly.relayout(chartDiv.id, { margin: { t: 40, r: 20, l: 60, b: 80 }, 'legend.yanchor': 'top' });\n");
        html.append("                    Plotly.Plots.resize(chartDiv);\n");
        html.append("                } catch (e) {\n");
        html.append("                    // Chart might not be initialized yet\n");
        html.append("                }\n");
        html.append("            }\n");
        html.append("        });\n");
        html.append("        // Resize all EPW charts\n");
        // The epw prefix also matches epwCharts_ containers and epwWindRoseCard_ wrappers, so the
        // full-prefix check keeps the resize to actual chart divs.
        html.append("        document.querySelectorAll('[id^=\"epw\"]').forEach(function(chartDiv) {\n");
        html.append("            if (chartDiv.id && (chartDiv.id.startsWith('epwLineChart_') || chartDiv.id.startsWith('epwHeatmap_') || chartDiv.id.startsWith('epwDailyProfile_') || chartDiv.id.startsWith('epwWindRose_'))) {\n");
        html.append("                try {\n");
        html.append("                    Plotly.Plots.resize(chartDiv);\n");
        html.append("                } catch (e) {\n");
        html.append("                    // Chart might not be initialized yet\n");
        html.append("                }\n");
        html.append("            }\n");
        html.append("        });\n");
        html.append("    }\n");
        html.append("    \n");
        html.append("    // Debounce resize handler to avoid excessive calls\n");
        // Each window resize restarts a 150 ms timer, so resizeAllCharts runs once, 150 ms after
        // the last resize event of a burst.
        html.append("    let resizeTimeout;\n");
        html.append("    window.addEventListener('resize', function() {\n");
        html.append("        clearTimeout(resizeTimeout);\n");
        html.append("        resizeTimeout = setTimeout(resizeAllCharts, 150);\n");
        html.append("    });\n");
        html.append("    \n");
        html.append("    // Initialize page - programmatically trigger the first active tab\n");
        // Replays the click on the main tab button that starts out active, passing the button
        // itself so showMainTab does not depend on a click event.
        html.append("    function initializePage() {\n");
        html.append("        // Ensure first tab is visible by calling showMainTab programmatically\n");
        html.append("        const firstTabButton = document.querySelector('#mainTabs .tab-button.active');\n");
        html.append("        if (firstTabButton) {\n");
        html.append("            const onclickAttr = firstTabButton.getAttribute('onclick');\n");
        html.append("            if (onclickAttr) {\n");
        // The regex pulls out the first single-quoted argument of showMainTab in the onclick text,
        // e.g. showMainTab('Scen_1_2050') gives Scen_1_2050.
        html.append("                const match = onclickAttr.match(/showMainTab\\('([^']+)'/);\n");
        html.append("                if (match && match[1]) {\n");
        html.append("                    const tabId = match[1];\n");
        html.append("                    showMainTab(tabId, firstTabButton);\n");
        html.append("                    // For non-PresentDay tabs, render charts after a delay to ensure containers are sized\n");
        // Model tabs get a second render attempt after 300 ms, so their charts are drawn even if
        // the 100 ms attempt inside showMainTab found the containers too narrow.
        html.append("                    if (tabId !== 'PresentDay' && tabId !== 'OriginalInput') {\n");
        html.append("                        setTimeout(function() {\n");
        html.append("                            const activeSubTab = document.querySelector('#tab_' + tabId + ' .subtab-content.active');\n");
        html.append("                            if (activeSubTab && activeSubTab.id && activeSubTab.id.endsWith('_model')) {\n");
        html.append("                                if (typeof renderChartsForTab === 'function') {\n");
        html.append("                                    renderChartsForTab(tabId);\n");
        html.append("                                }\n");
        html.append("                            }\n");
        html.append("                        }, 300);\n");
        html.append("                    }\n");
        html.append("                }\n");
        html.append("            }\n");
        html.append("        }\n");
        html.append("        // Initialize Present Day charts (fallback check)\n");
        html.append("        \n");
        html.append("        // Resize all charts after a short delay to ensure containers have final size\n");
        // The final resize at 500 ms runs after the 300 ms render attempt has been scheduled.
        html.append("        setTimeout(resizeAllCharts, 500);\n");
        html.append("    }\n");
        html.append("    \n");
        html.append("    // Try immediately (if DOM is ready) or wait for DOMContentLoaded\n");
        // Checking readyState handles both cases: before parsing ends the initializer waits for
        // DOMContentLoaded, and if the document is already parsed it runs at once, because a late
        // listener would never fire.
        html.append("    if (document.readyState === 'loading') {\n");
        html.append("        window.addEventListener('DOMContentLoaded', initializePage);\n");
        html.append("    } else {\n");
        html.append("        initializePage();\n");
        html.append("    }\n");
        html.append("</script>\n");
    }
}
