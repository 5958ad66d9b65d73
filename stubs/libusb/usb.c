/*
 * Périphérique simulé : remplace libusb-0.1 (mêmes noms de fonctions, structures
 * de usb.h) par un bus qui porte un seul périphérique USB, pour les tests de
 * com.fenvodex.communication.Usb. Ce n'est pas libusb.
 *
 * Le périphérique renvoie en écho, dans l'ordre, la charge utile de chaque paquet
 * interrupt OUT (un octet de longueur puis les données) sur les lectures interrupt
 * IN du point d'accès 0x81, dans un paquet de 64 octets. Une lecture sans donnée
 * attend son délai puis répond -ETIMEDOUT.
 * Tant que le fichier nommé par la variable LIBUSB_STUB_UNPLUG existe, il est
 * débranché : usb_find_devices ne le liste plus et ses échanges répondent -ENODEV.
 */
#include <errno.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <usb.h>

#define STUB_VENDOR  0x04d8
#define STUB_PRODUCT 0x0042
#define STUB_VERSION 0x0102
#define PACKET_SIZE  64
#define QUEUE_SIZE   64

struct usb_dev_handle {
  struct usb_device *device;
};

static struct usb_bus bus;
static struct usb_device device;
static struct usb_dev_handle handle;

/* charges utiles reçues, en attente de relecture */
static char queue[QUEUE_SIZE][PACKET_SIZE];
static int queue_len[QUEUE_SIZE];
static int queue_head, queue_count;
static pthread_mutex_t queue_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queue_filled = PTHREAD_COND_INITIALIZER;

static char *last_error = "";

static int plugged(void) {
  const char *unplug_file = getenv("LIBUSB_STUB_UNPLUG");
  return unplug_file == NULL || access(unplug_file, F_OK) != 0;
}

static int fail(int code, char *message) {
  last_error = message;
  return code;
}

void usb_init(void) {
  strcpy(bus.dirname, "001");
  strcpy(device.filename, "002");
  device.bus = &bus;
  device.devnum = 2;
  device.descriptor.bLength = USB_DT_DEVICE_SIZE;
  device.descriptor.bDescriptorType = USB_DT_DEVICE;
  device.descriptor.bcdUSB = 0x0200;
  device.descriptor.bMaxPacketSize0 = PACKET_SIZE;
  device.descriptor.idVendor = STUB_VENDOR;
  device.descriptor.idProduct = STUB_PRODUCT;
  device.descriptor.bcdDevice = STUB_VERSION;
  device.descriptor.bNumConfigurations = 1;
}

int usb_find_busses(void) {
  return 0;
}

int usb_find_devices(void) {
  struct usb_device *present = plugged() ? &device : NULL;
  int changes = bus.devices != present;
  bus.devices = present;
  return changes;
}

struct usb_bus *usb_get_busses(void) {
  return &bus;
}

usb_dev_handle *usb_open(struct usb_device *dev) {
  if (dev != &device || !plugged()) {
    last_error = "périphérique absent";
    return NULL;
  }
  handle.device = dev;
  return &handle;
}

int usb_close(usb_dev_handle *dev) {
  return dev == &handle ? 0 : fail(-EINVAL, "poignée inconnue");
}

int usb_get_driver_np(usb_dev_handle *dev, int interface, char *name, unsigned int namelen) {
  return fail(-ENODATA, "aucun pilote noyau attaché");
}

int usb_detach_kernel_driver_np(usb_dev_handle *dev, int interface) {
  return 0;
}

int usb_claim_interface(usb_dev_handle *dev, int interface) {
  return plugged() ? 0 : fail(-ENODEV, "périphérique débranché");
}

int usb_set_altinterface(usb_dev_handle *dev, int alternate) {
  return 0;
}

int usb_set_configuration(usb_dev_handle *dev, int configuration) {
  return 0;
}

int usb_interrupt_write(usb_dev_handle *dev, int ep, const char *bytes, int size, int timeout) {
  if (!plugged()) {
    return fail(-ENODEV, "périphérique débranché");
  }
  if (dev != &handle || (ep & USB_ENDPOINT_IN) || size < 1 || size > PACKET_SIZE) {
    return fail(-EINVAL, "écriture invalide");
  }
  int len = (unsigned char) bytes[0];
  if (len > size - 1) {
    len = size - 1;
  }
  pthread_mutex_lock(&queue_lock);
  if (queue_count == QUEUE_SIZE) {
    pthread_mutex_unlock(&queue_lock);
    return fail(-EAGAIN, "file du périphérique pleine");
  }
  int slot = (queue_head + queue_count) % QUEUE_SIZE;
  memcpy(queue[slot], bytes + 1, len);
  queue_len[slot] = len;
  queue_count++;
  pthread_cond_signal(&queue_filled);
  pthread_mutex_unlock(&queue_lock);
  return size;
}

int usb_interrupt_read(usb_dev_handle *dev, int ep, char *bytes, int size, int timeout) {
  if (!plugged()) {
    return fail(-ENODEV, "périphérique débranché");
  }
  if (dev != &handle || ep != (USB_ENDPOINT_IN | 1)) {
    return fail(-EINVAL, "lecture invalide");
  }
  struct timespec deadline;
  clock_gettime(CLOCK_REALTIME, &deadline);
  deadline.tv_sec += timeout / 1000;
  deadline.tv_nsec += (long) (timeout % 1000) * 1000000;
  if (deadline.tv_nsec >= 1000000000) {
    deadline.tv_sec++;
    deadline.tv_nsec -= 1000000000;
  }
  pthread_mutex_lock(&queue_lock);
  while (queue_count == 0) {
    if (pthread_cond_timedwait(&queue_filled, &queue_lock, &deadline) == ETIMEDOUT) {
      break;
    }
  }
  if (!plugged() || queue_count == 0) {
    pthread_mutex_unlock(&queue_lock);
    return plugged() ? fail(-ETIMEDOUT, "délai dépassé") : fail(-ENODEV, "périphérique débranché");
  }
  int len = size < PACKET_SIZE ? size : PACKET_SIZE;
  memset(bytes, 0, len);
  memcpy(bytes, queue[queue_head], queue_len[queue_head] < len ? queue_len[queue_head] : len);
  queue_head = (queue_head + 1) % QUEUE_SIZE;
  queue_count--;
  pthread_mutex_unlock(&queue_lock);
  return len;
}

char *usb_strerror(void) {
  return last_error;
}
