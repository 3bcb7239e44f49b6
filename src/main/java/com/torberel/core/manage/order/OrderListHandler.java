/*
 * Rebuilds the current project's pending order set from ledger metadata, working from start and
 * end element callbacks. An order-item element becomes a StorefrontOrder. That order is kept as
 * the current order and added to the pending set. A following market-order-item begins a
 * MarketOrder on its start tag. On its end tag, the MarketOrder takes over the current order's
 * state, replaces that order in the pending set and is added to the order tree model. createReader
 * must run before parsing, because readOrderItem and addMarketOrderItem both use the reader it
 * stores. Every callback does nothing while OrderManagement is not active.
 */
package com.torberel.core.manage.order;

import com.torberel.core.TorbeRelException;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.XmlWriter;
import com.torberel.core.system.OrderLedgerModel;
import com.torberel.core.system.ProjectRegistry;
import com.torberel.core.system.StorefrontOrder;

import java.io.IOException;

import org.xml.sax.Attributes;

/**
 * The orderListHandler class scans for order items and adds them to the
 * action queue.
 */
public class OrderListHandler extends OrderLedgerModel
{


    /** =========================================================================
     * Class instance members
     */
    private OrderTreeModel orderStore = null;
    /**
     * State shared between callbacks: marketItem is the MarketOrder begun by the latest
     * market-order-item start tag, and currentOrder is the order from the latest order-item.
     */
    private MarketOrder marketItem = null;
    private StorefrontOrder currentOrder = null;
    private OrderLedgerModel.LedgerOrderListMetadata.LedgerOrderListReader listReader = null;


    /** =========================================================================
     * Create a new reader to scan order files
     */
    public LedgerOrderListMetadata.LedgerOrderListReader createReader(ProjectRegistry project)
    {
        listReader = null;
        // The reader is kept so readOrderItem can check isOk() and each MarketOrder can begin its
        // element with it.
        listReader = metadata.createReader(project);
        return listReader;
    }


    protected boolean handleStartElement(String elementName, Attributes attributes)
    {
        // Returns false and handles no element while order management is inactive; element names
        // other than the two below are ignored and return true.
        if (!OrderManagement.isActive())
            return false;

        if (elementName.equals("order-item")) {
            readOrderItem(elementName, attributes);
        } else if (elementName.equals("market-order-item")) {
            try {
                addMarketOrderItem(elementName, attributes);
            } catch (Exception ex) {
                // Any exception from building or beginning the market item makes this start
                // callback return false.
                return false;
            }
        }

        return true;
    }

    protected boolean handleEndElement(String elementName, String value)
    {
        if (!OrderManagement.isActive())
            return false;

        // Only market-order-item has end-tag work; an order-item is fully handled at its start
        // tag.
        if (elementName.equals("market-order-item")) {
            finishMarketOrderItem(elementName, value);
        }

        return true;
    }

    /** =========================================================================
     * Parse an order item into a StorefrontOrder and add it to the pending set.
     */
    protected void readOrderItem(String elementName, Attributes attributes)
    {
        if (!OrderManagement.isActive())
            return;

        // When the reader is not ok, no order is made and currentOrder keeps the value from an
        // earlier element.
        if (listReader.isOk()) {

            setCurrentOrder((StorefrontOrder)null);
            currentOrder = null;

            // Missing flag attributes default to imported and uploaded but not cleared.
            // Boolean.valueOf is true only for "true" in any letter case, so order-uploaded="yes"
            // reads as false.
            boolean defaultImported = true;
            boolean defaultUploaded = true;
            boolean defaultCleared = false;
            boolean imported = Boolean.valueOf(MetadataReader.getString(
                    attributes, "order-imported", String.valueOf(defaultImported))).booleanValue();
            boolean uploaded = Boolean.valueOf(MetadataReader.getString(
                    attributes, "order-uploaded", String.valueOf(defaultUploaded))).booleanValue();
            boolean cleared = Boolean.valueOf(MetadataReader.getString(
                    attributes, "order-cleared", String.valueOf(defaultCleared))).booleanValue();

            StorefrontOrder order = new StorefrontOrder();
            setCurrentOrder(order);
            // Each remaining attribute falls back to the new order's own value, so a missing
            // attribute keeps the StorefrontOrder default.
            order.setOrderNumber(MetadataReader.getString(attributes, "iden", order.getOrderNumber()));
            order.setName(MetadataReader.getString(attributes, "name", order.getName()));
            order.setPrimaryId(MetadataReader.getLong(attributes, "create-date", order.getPrimaryId()));
            order.setImported(imported);
            order.setUploaded(uploaded);
            order.setCleared(cleared);
            order.setSecondaryId(MetadataReader.getLong(attributes, "status-date", order.getSecondaryId()));
            order.setContactInfo(MetadataReader.getString(attributes, "order-file-location", order.getContactInfo()));
            currentOrder = order;

            // Ensure that items are consistent with ledger
            getCurrentProject().getPendingSet().add(order);

        }

    }

    public void addMarketOrderItem(String elementName, Attributes attributes)
    throws Exception
    {

        // Cleared before the activity check, so no MarketOrder from an earlier element outlives
        // this one.
        marketItem = null;

        if (!OrderManagement.isActive())
            return;

        // Get the Studio-specific extension
        OrderManagement storefront = OrderTreeModel.getStorefront();
        // The MarketOrder is built for the storefront that OrderTreeModel returns, and it reads
        // its own attributes in beginElement through the shared list reader.
        marketItem = new MarketOrder(storefront, storefront.getStudio());
        marketItem.beginElement(elementName, attributes, listReader);

    }

    protected void finishMarketOrderItem(String elementName, String value)
    {

        if (!OrderManagement.isActive())
            return;

        if (currentOrder != null)  {

            // With no earlier order-item, currentOrder is null and the market item is dropped.
            // Example: imported=true and uploaded=true returns before the swap, so the plain
            // StorefrontOrder stays pending and nothing reaches the order store, while
            // imported=true with uploaded=false goes on.
            boolean imported = currentOrder.isImported();
            boolean uploaded = currentOrder.isUploaded();
            boolean cleared = currentOrder.isCleared();

            // Short circuit cleared or already-uploaded job
            if ((imported && uploaded) || (cleared) || (marketItem == null))
                return;


            // Set the state of the pending market order
            marketItem.setPrimaryId(currentOrder.getPrimaryId());
            marketItem.setImported(imported);
            marketItem.setUploaded(uploaded);
            marketItem.setCleared(cleared);
            marketItem.setSecondaryId(currentOrder.getSecondaryId());
            marketItem.setContactInfo(currentOrder.getContactInfo());

            // Ensure that items are consistent with ledger
            getCurrentProject().getPendingSet().remove(currentOrder);
            // The plain order is removed before the market item is added, so the pending set holds
            // the MarketOrder in its place.
            getCurrentProject().getPendingSet().add(marketItem);

            try {
                // A TorbeRelException is swallowed, and the pending set keeps the market item
                // regardless.
                orderStore.addOrder(marketItem);
            } catch (TorbeRelException ex) {
                return;
            }

        }

    }

    /**
     * orderStore receives each MarketOrder that finishMarketOrderItem keeps.
     */
    public OrderListHandler(OrderTreeModel orderStore)
    {
        this.orderStore = orderStore;
    }

    /** =========================================================================
     * Write the stored state detail of a market order.
     */
    protected void writeOrderDetails(StorefrontOrder storefrontOrder, XmlWriter w) throws IOException
    {
        // Only a MarketOrder with a non-empty state detail writes anything. An IOException is
        // passed on to writeLedger, which records the failed save.
        if ((storefrontOrder == null) || !(storefrontOrder instanceof MarketOrder))
            return;

        MarketOrder order = (MarketOrder)storefrontOrder;
        String orderState = order.getStateDetail();

        // The state detail goes to the writer as one string, and no element wrapping is added
        // here.
        if ((orderState != null) && !"".equals(orderState)) {
            w.write(orderState);
        }

    }

}
