variable "cidr" {}

output "subnet_id" {
  value = "subnet-${var.cidr}"
}
